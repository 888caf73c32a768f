/*
 * Callback contract that receives either a finished response string or the exception from a
 * failure.
 */
package cn.draritro.tools.network;

public interface ResponseCallBackListener {
    void onFinish(String response);

    void onError(Exception e);
}
