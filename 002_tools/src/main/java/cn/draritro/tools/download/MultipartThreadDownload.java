/*
 * Plain multi-threaded download with no saved progress, built on DownloadTask's static helpers.
 * download() starts a background thread that reads the size, sizes the file, posts MSG_START and
 * starts one PartThread per range with no dao. Every message goes to mHandler on the main looper.
 * There the bytes are summed in completeSize, and the listener gets start, progress and end
 * callbacks.
 */
package cn.draritro.tools.download;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cn.draritro.tools.LogUtils;

import java.io.File;
import java.io.IOException;

/**
 * Description: 多线程普通下载(不保存进度)
 * 网络操作都在子线程中，监听器在主线程中收到回调
 */
public class MultipartThreadDownload {

    /**
     * PartThread messages come from obtainMessage() and so have what 0, which keeps them apart
     * from MSG_START.
     */
    private static final int MSG_START = 1;

    private String url;
    private String dir;
    private String fileName;
    private int threadNum;
    private OnDownloadListener onDownloadListener;

    private int fileSize;
    /**
     * Only mHandler on the main thread reads or writes this, so it needs no lock.
     */
    private int completeSize;

    /**
     * The start message carries the file size in arg1; every other message carries the bytes a
     * thread just wrote, added up here on the main thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            if (msg.what == MSG_START) {
                fileSize = msg.arg1;
                // Reset so a repeated download counts from zero.
                completeSize = 0;
                if (onDownloadListener != null) {
                    onDownloadListener.downloadStart(fileSize);
                }
                return;
            }
            completeSize += msg.arg1;
            if (onDownloadListener != null) {
                onDownloadListener.downloadProgress(completeSize);
                // This fires once the byte sum reaches fileSize. If a range fails, the sum stays
                // below it and downloadEnd is not called.
                if (completeSize >= fileSize) {
                    onDownloadListener.downloadEnd();
                }
            }
        }
    };

    public MultipartThreadDownload(String url, String dir, String fileName, int threadNum) {
        this.url = url;
        this.dir = dir;
        this.fileName = fileName;
        this.threadNum = threadNum;
    }

    /**
     * 开始下载
     */
    public void download() {
        new Thread() {
            public void run() {
                try {
                    int size = DownloadTask.getContentLength(url);
                    File file = DownloadTask.prepareFile(dir, fileName, size);
                    // MSG_START is queued before any PartThread starts, so the main thread handles
                    // the size before any progress message.
                    mHandler.obtainMessage(MSG_START, size, 0).sendToTarget();
                    for (DownloadInfo info : DownloadTask.splitRanges(url, size, threadNum)) {
                        new DownloadTask.PartThread(file, info, null, mHandler).start();
                    }
                } catch (IOException e) {
                    LogUtils.e(e);
                }
            }
        }.start();
    }

    /**
     * With a null listener, callbacks are skipped, but byte counting still goes on.
     */
    public void setOnDownloadListener(OnDownloadListener onDownloadListener) {
        this.onDownloadListener = onDownloadListener;
    }
}
