/*
 * Creates and upgrades the local SQLite database that stores per-thread download progress: one
 * download_info row per thread of a URL, holding its byte range and completed size.
 */
package cn.draritro.tools.download;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Description: 数据库操作帮助类
 */
public class DownloadDBHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "kkk_tools_download.db";
    private static final int VERSION = 1;

    /**
     * The column names here, including compelete_size, are the ones that queries against this
     * table must use.
     */
    private static final String SQL_CREATE = "create table download_info(_id integer primary key autoincrement, thread_id integer, url text, start_pos integer, end_pos integer, compelete_size integer)";
    private static final String SQL_DROP = "drop table if exists download_info";

    public DownloadDBHelper(Context context) {
        super(context, DB_NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops the table, which discards saved progress, and then recreates it
        // empty.
        db.execSQL(SQL_DROP);
        db.execSQL(SQL_CREATE);
    }
}
