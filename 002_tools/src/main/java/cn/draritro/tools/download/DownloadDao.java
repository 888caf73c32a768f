package cn.draritro.tools.download;

import java.util.List;

/**
 * Description: 数据访问接口
 */
public interface DownloadDao {

    /**
     * 插入数据
     * @param downloadInfoList
     */
    void insert(List<DownloadInfo> downloadInfoList);

    /**
     * 更新数据
     *
     * @param threadId
     * @param completeSize
     * @param url
     */
    void updateDownloadInfo(int threadId, int completeSize, String url);

    /**
     * 根据URL查询下载信息
     *
     * @param url
     * @return
     */
    List<DownloadInfo> queryDownloadInfoByUrl(String url);

    /**
     * 根据URL删除下载信息
     * @param url
     */
    void deleteDownloadInfoByUrl(String url);

    /**
     * 关闭资源
     */
    void close();
}
