package cn.draritro.tools.download;

/**
 * Description: 下载状态
 */
public enum DownloadState {

    /**
     * 下载中
     */
    Downloading,
    /**
     * 停止
     */
    Pause,
    /**
     * 准备下载
     */
    Ready,
    /**
     * 下载结束
     */
    End;

}
