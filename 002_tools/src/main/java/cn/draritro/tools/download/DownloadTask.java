/*
 * Downloads one url into dir/fileName with several threads, each fetching its own byte range, so
 * an interrupted download can resume. init, which runs off the main thread, reads the size with a
 * HEAD request and sizes the local file. It then loads the ranges from the dao, or splits and
 * inserts new ones. startDownload starts one PartThread per range; each thread writes at its
 * offset, saves progress to the dao and sends the handler the bytes written. pause cancels and
 * joins the threads, and a later init plus startDownload continues from the saved offsets.
 * compelete deletes the saved rows and closes the dao.
 */
package cn.draritro.tools.download;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import cn.draritro.tools.LogUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Description: 多线程断点续传下载任务
 * 每个线程用HTTP Range请求下载一个字节区间，写到文件中对应的位置，进度通过DownloadDao保存
 */
public class DownloadTask {

    /**
     * Milliseconds, used for both the connect timeout and the read timeout.
     */
    private static final int TIMEOUT = 5000;
    private static final int BUFFER_SIZE = 8192;

    private int threadNum;
    private String url;
    private String dir;
    private String fileName;
    private Handler handler;
    private DownloadDao downloadDao;

    /**
     * volatile because pause and init may be called from different threads.
     */
    private volatile DownloadState state = DownloadState.Ready;
    private int fileSize;
    /**
     * The ranges of this download, taken from the dao or made by the first init of this task and
     * kept in step by the threads across pause and resume.
     */
    private List<DownloadInfo> downloadInfos;
    /**
     * Bytes saved before this task took the ranges over, told to the handler once by
     * startDownload, after the handler knows the file size.
     */
    private int savedSize;
    /**
     * The threads of the latest startDownload, kept so pause can cancel and join them.
     */
    private List<PartThread> threads = new ArrayList<PartThread>();

    public DownloadTask(int threadNum, String url, String dir, String fileName, Context context, Handler handler) {
        this.threadNum = threadNum;
        this.url = url;
        this.dir = dir;
        this.fileName = fileName;
        this.handler = handler;
        this.downloadDao = new DownloadDaoImpl(context);
    }

    /**
     * 初始化(在子线程中调用)：获取文件大小，准备本地文件和各线程的下载区间
     *
     * @return 下载正在进行或初始化失败时返回false
     */
    public synchronized boolean init() {
        // A running download refuses a second init; pause sets state to Pause, which lets init run
        // again.
        if (state == DownloadState.Downloading) {
            return false;
        }
        try {
            // The size is fetched again on every init, resumes included.
            fileSize = getContentLength(url);
            // setLength keeps existing bytes, so data written before a pause stays in place.
            prepareFile(dir, fileName, fileSize);
            // After the first init the ranges stay in memory, so a resume reuses the very objects
            // the threads updated.
            if (downloadInfos == null) {
                downloadInfos = downloadDao.queryDownloadInfoByUrl(url);
                if (downloadInfos.isEmpty()) {
                    // This url has no saved rows, so this is a fresh download and new ranges are
                    // split and stored.
                    downloadInfos = splitRanges(url, fileSize, threadNum);
                    downloadDao.insert(downloadInfos);
                } else {
                    for (DownloadInfo info : downloadInfos) {
                        // For example, saved rows with 100 and 250 bytes give savedSize 350, which
                        // startDownload reports so the receiver's total starts there.
                        savedSize += info.getCompeleteSize();
                    }
                }
            }
            state = DownloadState.Downloading;
            return true;
        } catch (IOException e) {
            LogUtils.e(e);
            return false;
        }
    }

    public int getFileSize() {
        return fileSize;
    }

    /**
     * 开始下载，每个未完成的区间一个线程
     */
    public void startDownload() {
        // This needs a successful init first, because downloadInfos is null before it.
        if (savedSize > 0) {
            // The message has what 0 and the byte count in arg1, the same shape as a PartThread
            // progress message.
            Message message = handler.obtainMessage();
            message.arg1 = savedSize;
            handler.sendMessage(message);
            // Reset so a later startDownload does not report the same bytes again.
            savedSize = 0;
        }
        File file = new File(dir, fileName);
        // Finished ranges also get a thread, which returns at once because its start lies past
        // endPos.
        threads.clear();
        for (DownloadInfo info : downloadInfos) {
            PartThread thread = new PartThread(file, info, downloadDao, handler);
            threads.add(thread);
            thread.start();
        }
    }

    /**
     * 暂停：各线程写完手上的数据并保存进度后停止，返回时进度已保存
     */
    public void pause() {
        // Set before cancelling, so an init from another thread is allowed again.
        state = DownloadState.Pause;
        for (PartThread thread : threads) {
            // Each thread stops at its next loop check; a thread blocked in read waits until that
            // read returns or times out.
            thread.cancel();
        }
        try {
            for (PartThread thread : threads) {
                // Joining means pause returns only after every thread has saved its last buffer's
                // progress.
                thread.join();
            }
        } catch (InterruptedException e) {
            // This restores the interrupt flag; any threads not yet joined are no longer waited
            // for.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * 下载完成：删除该url保存的进度
     */
    public void compelete() {
        state = DownloadState.End;
        // Cleared so a later init queries the dao again instead of reusing finished ranges.
        downloadInfos = null;
        downloadDao.deleteDownloadInfoByUrl(url);
        downloadDao.close();
    }

    /**
     * The file size from the Content-Length of a HEAD request.
     */
    static int getContentLength(String url) throws IOException {
        HttpURLConnection conn = openConnection(url);
        try {
            // HEAD returns the headers without a body, so no file data is transferred.
            conn.setRequestMethod("HEAD");
            int code = conn.getResponseCode();
            int length = conn.getContentLength();
            // Both a non-200 reply and a missing Content-Length (-1) fail, so no file is sized
            // from an unknown length.
            if (code != HttpURLConnection.HTTP_OK || length < 0) {
                throw new IOException("no file size for " + url + ", response code " + code);
            }
            return length;
        } finally {
            conn.disconnect();
        }
    }

    private static HttpURLConnection openConnection(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(TIMEOUT);
        conn.setReadTimeout(TIMEOUT);
        return conn;
    }

    /**
     * Creates dir/fileName, with missing folders, at the full size, keeping bytes already there.
     */
    static File prepareFile(String dir, String fileName, int fileSize) throws IOException {
        File file = new File(dir, fileName);
        File parentFile = file.getParentFile();
        if (parentFile != null && !parentFile.exists()) {
            parentFile.mkdirs();
        }
        // Mode "rw" creates the file if it is missing.
        RandomAccessFile accessFile = new RandomAccessFile(file, "rw");
        try {
            // The file grows or shrinks to exactly fileSize.
            accessFile.setLength(fileSize);
        } finally {
            accessFile.close();
        }
        return file;
    }

    /**
     * threadNum ranges that cover the file, the last one taking the remainder.
     */
    static List<DownloadInfo> splitRanges(String url, int fileSize, int threadNum) {
        List<DownloadInfo> infos = new ArrayList<DownloadInfo>();
        // For example, fileSize 10 and threadNum 3 give block 3 and ranges [0,2], [3,5], [6,9].
        // With fileSize 2 and threadNum 3, block is 0, so the first two ranges are [0,-1], which
        // PartThread skips. threadNum 0 throws ArithmeticException.
        int block = fileSize / threadNum;
        for (int i = 0; i < threadNum; i++) {
            int endPos = i == threadNum - 1 ? fileSize - 1 : (i + 1) * block - 1;
            infos.add(new DownloadInfo(i, url, i * block, endPos, 0));
        }
        return infos;
    }

    /**
     * Downloads what is left of one range with a Range request, writing each piece at its offset,
     * saving the progress through the dao when there is one, and sending the handler a Message
     * whose arg1 is the bytes just written.
     */
    static class PartThread extends Thread {
        private File file;
        private DownloadInfo info;
        private DownloadDao dao;
        private Handler handler;
        /**
         * volatile so a cancel from the pausing thread is seen by the read loop.
         */
        private volatile boolean canceled;

        PartThread(File file, DownloadInfo info, DownloadDao dao, Handler handler) {
            this.file = file;
            this.info = info;
            this.dao = dao;
            this.handler = handler;
        }

        void cancel() {
            canceled = true;
        }

        @Override
        public void run() {
            // This is the resume offset; start > endPos means the range is complete or empty.
            int start = info.getStartPos() + info.getCompeleteSize();
            if (start > info.getEndPos()) {
                return;
            }
            HttpURLConnection conn = null;
            RandomAccessFile accessFile = null;
            try {
                conn = openConnection(info.getUrl());
                // The HTTP Range header is inclusive at both ends, matching startPos and endPos.
                conn.setRequestProperty("Range", "bytes=" + start + "-" + info.getEndPos());
                int code = conn.getResponseCode();
                // Only 206 is accepted. A 200 reply would carry the whole file, which must not be
                // written at this offset.
                if (code != HttpURLConnection.HTTP_PARTIAL) {
                    throw new IOException("range not served by " + info.getUrl() + ", response code " + code);
                }
                accessFile = new RandomAccessFile(file, "rw");
                accessFile.seek(start);
                InputStream is = conn.getInputStream();
                byte[] buffer = new byte[BUFFER_SIZE];
                int len;
                // canceled is checked before each read, so after cancel at most the buffer already
                // read gets written and saved.
                while (!canceled && (len = is.read(buffer)) != -1) {
                    accessFile.write(buffer, 0, len);
                    // Progress is stored after every buffer, so the saved offset matches the bytes
                    // on disk when the loop ends.
                    info.setCompeleteSize(info.getCompeleteSize() + len);
                    if (dao != null) {
                        dao.updateDownloadInfo(info.getThreadId(), info.getCompeleteSize(), info.getUrl());
                    }
                    Message message = handler.obtainMessage();
                    // arg1 holds this buffer's byte count, not a running total; the receiver adds
                    // them up.
                    message.arg1 = len;
                    handler.sendMessage(message);
                }
            } catch (IOException e) {
                // A failed range ends here; its saved progress lets a later run continue from the
                // last stored byte.
                LogUtils.e(e);
            } finally {
                if (accessFile != null) {
                    try {
                        accessFile.close();
                    } catch (IOException e) {
                        LogUtils.e(e);
                    }
                }
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }
    }
}
