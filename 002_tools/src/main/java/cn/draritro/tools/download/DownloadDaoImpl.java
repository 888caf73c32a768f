/*
 * Keeps each download thread's byte range and progress in the download_info table through
 * DownloadDBHelper, keyed by url and thread_id. Every method is synchronized on the instance, so
 * threads sharing one instance run their database calls one at a time. The SQL uses the column
 * name compelete_size, matching the DownloadInfo getters.
 */
package cn.draritro.tools.download;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * Description: 基于DownloadDBHelper的数据访问实现，各下载线程共用一个实例
 */
public class DownloadDaoImpl implements DownloadDao {

    private DownloadDBHelper dbHelper;

    public DownloadDaoImpl(Context context) {
        dbHelper = new DownloadDBHelper(context);
    }

    @Override
    public synchronized void insert(List<DownloadInfo> downloadInfoList) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // All ranges of a download go in as one transaction. An exception skips
        // setTransactionSuccessful, and endTransaction then rolls back every insert.
        db.beginTransaction();
        try {
            for (DownloadInfo info : downloadInfoList) {
                db.execSQL("insert into download_info(thread_id, url, start_pos, end_pos, compelete_size) values (?,?,?,?,?)",
                        new Object[]{info.getThreadId(), info.getUrl(), info.getStartPos(), info.getEndPos(), info.getCompeleteSize()});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public synchronized void updateDownloadInfo(int threadId, int completeSize, String url) {
        // This runs after every buffer written. It matches on both thread_id and url because
        // thread ids start at 0 for every url.
        dbHelper.getWritableDatabase().execSQL("update download_info set compelete_size=? where thread_id=? and url=?",
                new Object[]{completeSize, threadId, url});
    }

    @Override
    public synchronized List<DownloadInfo> queryDownloadInfoByUrl(String url) {
        List<DownloadInfo> list = new ArrayList<DownloadInfo>();
        // Rows are ordered by thread_id so ranges come back in the order splitRanges made them; an
        // unknown url gives an empty list, not null.
        Cursor cursor = dbHelper.getReadableDatabase().rawQuery(
                "select thread_id, start_pos, end_pos, compelete_size from download_info where url=? order by thread_id",
                new String[]{url});
        try {
            while (cursor.moveToNext()) {
                // Column indexes follow the select list: thread_id, start_pos, end_pos,
                // compelete_size.
                list.add(new DownloadInfo(cursor.getInt(0), url, cursor.getInt(1), cursor.getInt(2), cursor.getInt(3)));
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    @Override
    public synchronized void deleteDownloadInfoByUrl(String url) {
        dbHelper.getWritableDatabase().execSQL("delete from download_info where url=?", new Object[]{url});
    }

    @Override
    public synchronized void close() {
        dbHelper.close();
    }
}
