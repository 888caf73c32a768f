/*
 * Front end for two download modes: a resumable multi-threaded one run by DownloadTask and a plain
 * multi-threaded one run by MultipartThreadDownload. In the resumable mode, init runs on a
 * background AsyncTask. Then, on the main thread, the file size is stored and the listener is
 * told. DownloadTask reports each written chunk through mHandler, which sums the progress and
 * completes the task once the total reaches the file size.
 */
package cn.draritro.tools.download;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import cn.draritro.tools.LogUtils;

/**
 * 下载方法管理类
 */
public class DownloadManager {


    /**
     * Created without a Looper argument, so it is bound to the thread that builds the
     * DownloadManager, and that thread must have a Looper. Example: a file size of 1000 with
     * chunks of 400, 400 and 200 reports 400, 800 and 1000, and the last chunk triggers
     * completion.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {

            int size = msg.arg1;
            synchronized (this) {
                completeSize += size;
            }

            if (onDownloadListener != null) {
                onDownloadListener.downloadProgress(completeSize);
            }
            if (completeSize >= mFileSize) {
                mDownloadTask.compelete();
                if (onDownloadListener != null) {
                    onDownloadListener.downloadEnd();
                }
            }

        }
    };
    private DownloadTask mDownloadTask;

    private MultipartThreadDownload mMultipartThreadDownload;
    private int mFileSize;

    private int completeSize;
    private OnDownloadListener onDownloadListener;

    /**
     * @param context
     * @param threadNum 下载线程数(1-10)
     * @param dir
     * @param fileName
     * @param url
     */
    public DownloadManager(Context context, int threadNum, String dir, String fileName, String url) {
        // Out-of-range counts are replaced by 5: 0 or 11 become 5, while 1 to 10 are kept.
        if (threadNum <= 0 || threadNum > 10) {
            threadNum = 5;
        }
        this.mDownloadTask = new DownloadTask(threadNum, url, dir, fileName, context, mHandler);
        this.mMultipartThreadDownload = new MultipartThreadDownload(url, dir, fileName, threadNum);
    }

    /**
     * 多线程断点续传下载
     */
    public void multiparThreadResumeDownload() {
        new AsyncTask<Void, Void, Boolean>() {
            protected void onPreExecute() {

            }

            @Override
            protected Boolean doInBackground(Void... arg0) {
                return mDownloadTask.init();
            }

            // Runs on the main thread. mFileSize must be set before startDownload, because while
            // it is still 0 the first chunk would already meet the handler's completion check. A
            // false init logs a message and starts nothing.
            protected void onPostExecute(Boolean result) {
                if (result) {
                    mFileSize = mDownloadTask.getFileSize();
                    if (onDownloadListener != null) {
                        onDownloadListener.downloadStart(mFileSize);
                    }
                    mDownloadTask.startDownload();
                } else {
                    LogUtils.d( "正在下载中!");
                }
            }

        }.execute();

    }

    /**
     * 暂停正在执行的多线程下载
     */
    public void pauseMultiparThreadResumeDownload() {
        this.mDownloadTask.pause();
    }

    /**
     * 多线程普通下载
     */
    public void multiparThreadDownload() {
        this.mMultipartThreadDownload.download();
    }

    /**
     * 设置下载监听器
     */
    public void setOnDownloadListener(OnDownloadListener onDownloadListener) {
        this.onDownloadListener = onDownloadListener;
        // The plain mode gets the same listener directly, because its progress does not go through
        // mHandler.
        this.mMultipartThreadDownload.setOnDownloadListener(onDownloadListener);
    }

}
