package cn.draritro.tools.download;

/**
 * Description: 下载监听接口
 */

public interface OnDownloadListener {

    /**
     * 下载开始
     * @param max  最大进度值
     */
    void downloadStart(int max);

    /**
     * 下载进度
     * @param progress 下载进度值
     */
    void downloadProgress(int progress);

    /**
     * 下载结束
     */
    void downloadEnd();
}
