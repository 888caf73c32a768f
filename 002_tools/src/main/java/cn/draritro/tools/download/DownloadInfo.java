/*
 * Mutable holder for one thread's inclusive byte range of a url and the number of bytes already
 * stored from it. Only the progress can change; the thread that downloads the range advances it
 * after each write.
 */
package cn.draritro.tools.download;

/**
 * Description: 下载信息，对应download_info表的一行(一个线程负责的字节区间及其进度)
 */
public class DownloadInfo {

    private int threadId;
    private String url;
    /**
     * Both bounds are inclusive, so endPos is the last byte of the range.
     */
    private int startPos;
    private int endPos;
    /**
     * Counted from startPos, so startPos + compeleteSize is the next byte to fetch.
     */
    private int compeleteSize;

    public DownloadInfo(int threadId, String url, int startPos, int endPos, int compeleteSize) {
        this.threadId = threadId;
        this.url = url;
        this.startPos = startPos;
        this.endPos = endPos;
        this.compeleteSize = compeleteSize;
    }

    public int getThreadId() {
        return threadId;
    }

    public String getUrl() {
        return url;
    }

    public int getStartPos() {
        return startPos;
    }

    public int getEndPos() {
        return endPos;
    }

    public int getCompeleteSize() {
        return compeleteSize;
    }

    public void setCompeleteSize(int compeleteSize) {
        this.compeleteSize = compeleteSize;
    }
}
