/*
 * Maps model classes onto SQLite tables by reflection, and runs insert, delete, update and query
 * calls against them through one shared manager. init must come before createTable. createTable
 * only records a CREATE TABLE statement in the tables list. The helper runs those statements when
 * the database file is first created, and on a version increase it adds model fields that are
 * missing from each table as new columns. Each write opens the writable database, starts a
 * transaction, and ends both in a finally block, while reads use their own readable handle and
 * turn each row back into a new model instance by matching column names.
 */
package cn.draritro.tools.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import cn.draritro.tools.LogUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * DBManager 数据库管理器
 */
public class DBManager {

    /**
     * Created on the first getInstance call and shared by every caller after that.
     */
    private static DBManager instance = null;

    /**
     * Set by open and reset to null by close, so it holds a handle only while a write call is
     * running.
     */
    private SQLiteDatabase sqLiteDatabase;// 数据库操作对象
    /**
     * Filled by createTable and read by DBHelper in onCreate and onUpgrade, so tables must be
     * registered before the first database access makes the helper create or upgrade the file.
     */
    private List<Table> tables;
    private DBHelper dbHelper;// 数据库创建与更新

    /**
     * 私有构造器
     */
    private DBManager() {
    }

    /**
     * 返回一个DBManager对象
     */
    public static DBManager getInstance() {
        // Double-checked: the outer test skips the lock once the instance exists, and the inner
        // test keeps two threads that both saw null from each building an instance.
        if (instance == null) {
            synchronized (DBManager.class) {
                if (instance == null) {
                    instance = new DBManager();
                }
            }
        }
        return instance;
    }

    /**
     * 初始化
     */
    public void init(Context context, String dbName, int dbVersion) {
        // Calling init again replaces both the list and the helper, which drops any tables
        // registered before.
        tables = new ArrayList<Table>();
        dbHelper = new DBHelper(context, dbName, dbVersion);
    }

    /**
     * 创建表
     *
     * @param clz        传入一个模型类，会根据该模型类自动创建表
     * @param primaryKey 指定一个主键
     */
    public void createTable(Class clz, String primaryKey) {
        // The table is named after the class's simple name, which is the name the Class-based
        // insert, delete, update and query overloads also use.
        String sql = getCreateTableSql(clz, clz.getSimpleName(), primaryKey);
        tables.add(new Table(clz, sql));
    }

    /**
     * 创建表
     *
     * @param clz        传入一个模型类，会根据该模型类自动创建表
     * @param primaryKey 指定一个主键
     * @param tableName  表名
     */
    public void createTable(Class clz, String primaryKey, String tableName) {
        // With a custom name, only the String-based insert and delete and queryAll(clz, tableName)
        // reach this table, because the Class-based overloads use the simple class name.
        String sql = getCreateTableSql(clz, tableName, primaryKey);
        tables.add(new Table(clz, sql));
    }

    /**
     * 删除指定表中的全部数据
     *
     * @param tableName 表名
     * @return true：成功，false：失败
     */
    public boolean deleteData(String tableName) {
        return delete(tableName, null, null);
    }

    /**
     * 删除指定表中的数据
     *
     * @param tableName 表名
     * @param whereClause 删除条件，不含“where”
     * @return true：成功，false：失败
     */
    public boolean delete(String tableName, String whereClause, String[] whereArgs) {
        open();
        try {
            // delete returns the number of rows removed, so a clause that matches nothing, or an
            // empty table, reports false even though no error happened.
            int result = sqLiteDatabase.delete(tableName, whereClause, whereArgs);
            return result > 0;
        } finally {
            close();
        }
    }

    /**
     * 删除指定表中的全部数据
     *
     * @param clz 表对应的模型类
     * @return true：成功，false：失败
     */
    public boolean deleteData(Class clz) {
        return delete(clz, null, null);
    }

    /**
     * 删除指定表中的数据
     *
     * @param clz         表对应的模型类
     * @param whereClause 删除条件，不含“where”
     * @return true：成功，false：失败
     */
    public boolean delete(Class clz, String whereClause, String[] whereArgs) {
        return delete(clz.getSimpleName(), whereClause, whereArgs);
    }

    /**
     * 根据主键删除指定的数据
     *
     * @param clz             表对应的模型类
     * @param primaryKeyName  主键的字段名
     * @param primaryKeyValue 主键的值
     * @return true：成功，false：失败
     */
    public boolean deleteByPrimaryKey(Class clz, String primaryKeyName,
                                      String primaryKeyValue) {
        // The key value is bound to the placeholder; for example, deleteByPrimaryKey(User.class,
        // "id", "5") deletes from User with the clause id=? and the arguments ["5"].
        return delete(clz, primaryKeyName + "=?", new String[]{primaryKeyValue});
    }

    /**
     * 清空表中的全部数据
     *
     * @param clz 表对应的模型类
     * @return true：成功，false：失败
     */
    public boolean deleteTable(Class clz) {
        try {
            open();
            // Unlike deleteData, this runs raw SQL and returns true whenever execSQL does not
            // throw, even on an empty table; any exception, including one from open, gives false.
            String sql = "DELETE FROM " + clz.getSimpleName();
            sqLiteDatabase.execSQL(sql);
            return true;
        } catch (Exception ignored) {
            return false;
        } finally {
            close();
        }
    }

    /**
     * 添加数据
     *
     * @param tableName     表名
     * @param contentValues 待添加的数据
     * @return true：成功，false：失败
     */
    public boolean insert(String tableName, ContentValues contentValues) {
        open();
        try {
            // SQLiteDatabase.insert returns the new row id, or -1 on failure, and any positive id
            // counts as success.
            long result = sqLiteDatabase.insert(tableName, null, contentValues);
            return result > 0;
        } finally {
            close();
        }
    }

    /**
     * 添加数据
     *
     * @param clz           表对应的模型类
     * @param contentValues 待添加的数据
     * @return true：成功，false：失败
     */
    public boolean insert(Class clz, ContentValues contentValues) {
        return insert(clz.getSimpleName(), contentValues);
    }

    /**
     * 批量添加数据
     *
     * @param contentValuesList 待添加的批量数据
     * @param clz               表对应的模型类
     * @return true：成功，false：失败
     */
    public boolean insert(List<ContentValues> contentValuesList, Class clz) {
        return insert(contentValuesList, clz.getSimpleName());
    }

    /**
     * 批量添加数据
     *
     * @param contentValuesList 待添加的批量数据
     * @param tableName         表名
     * @return true：成功，false：失败
     */
    public boolean insert(List<ContentValues> contentValuesList, String tableName) {
        open();
        // Only the result of the last insert is kept, so the return value reflects the final row;
        // an empty list leaves it at -1 and returns false.
        long result = -1;
        try {
            for (ContentValues contentValues : contentValuesList) {
                result = sqLiteDatabase.insert(tableName, null,
                        contentValues);
            }
        } finally {
            close();
        }
        return result > 0;
    }

    /**
     * 根据主键查找数据
     *
     * @param clz             表对应的模型类
     * @param primaryKeyName  主键的字段名
     * @param primaryKeyValue 主键的值
     * @param <T>             一个模型类的实例对象
     */
    public <T> T queryByPrimaryKey(Class clz, String primaryKeyName,
                                   String primaryKeyValue) {
        // Checking first means a table that was never created gives null, the same result as no
        // matching row, instead of a query exception.
        if (!tabIsExist(clz.getSimpleName())) {
            return null;
        }
        // Uses its own readable handle, separate from the sqLiteDatabase field, and closes it in
        // the finally block.
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // ID=?，?是一个占位符
        // primaryKeyName="ID"
        Cursor cursor = db.query(clz.getSimpleName(), null, primaryKeyName
                + "=?", new String[]{primaryKeyValue}, null, null, null);
        try {
            // 如果查询的数据指针移动到首位为“真”则返回查询的数据
            if (cursor.moveToFirst()) {
                // Only the first matching row is mapped; a mapping exception is logged, and the
                // method then also returns null.
                return cursorToModel(clz, cursor);
            }
        } catch (Exception e) {
            LogUtils.e(e);
        } finally {
            // 关闭数据读取流
            cursor.close();
            // 关闭数据库操作
            db.close();
        }
        return null;
    }

    /**
     * 查找表的所有数据
     *
     * @param clz 表对应的模型类
     * @param <T> 一个模型类的实例对象
     */
    public <T> List<T> queryAll(Class clz) {
        // A missing table, or a row that cannot be mapped, gives null, while an existing empty
        // table gives an empty list; callers must handle both.
        return queryAll(clz, clz.getSimpleName());
    }

    /**
     * 查找表的所有数据
     *
     * @param clz 表对应的模型类
     * @param tableName 表名
     * @param <T> 一个模型类的实例对象
     */
    public <T> List<T> queryAll(Class clz, String tableName) {
        if (!tabIsExist(tableName)) {
            return null;
        }
        List<T> datas = new ArrayList<T>();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query(tableName, null, null, null,
                null, null, null);
        try {
            while (cursor.moveToNext()) {
                // Any mapping exception ends the loop, and the method returns null, so rows
                // already mapped are discarded.
                T t = cursorToModel(clz, cursor);
                if (t != null) {
                    datas.add(t);
                }
            }
        } catch (Exception e) {
            LogUtils.e(e);
            return null;
        } finally {
            cursor.close();
            db.close();
        }
        return datas;
    }

    /**
     * 根据条件更新数据
     */
    public boolean update(Class clz, ContentValues contentValues, String whereClause, String[] whereArgs) {
        open();
        try {
            // update returns the count of changed rows, so a where clause that matches nothing
            // gives false.
            int result = sqLiteDatabase.update(clz.getSimpleName(), contentValues, whereClause, whereArgs);
            return result > 0;
        } finally {
            close();
        }
    }

    /**
     * 根据主键更新数据
     *
     * @param clz             表对应的模型类
     * @param contentValues   要修改的数据
     * @param primaryKeyName  主键的字段名
     * @param primaryKeyValue 主键的值 return boolean
     */
    public boolean updateByPrimaryKey(Class clz, ContentValues contentValues,
                                      String primaryKeyName, String primaryKeyValue) {

        // For example, updateByPrimaryKey(User.class, values, "id", "5") updates User with the
        // clause id=? and the arguments ["5"].
        return update(clz, contentValues, primaryKeyName + "=?",
                new String[]{primaryKeyValue});
    }

    /**
     * 执行sql
     *
     * @param sql 要执行的sql语句
     */
    public void execSQL(String sql) {
        // Runs inside the same transaction as the other writes, committed on close; an exception
        // from execSQL reaches the caller after close has run.
        open();
        try {
            sqLiteDatabase.execSQL(sql);
        } finally {
            close();
        }
    }

    /**
     * 打开数据库
     */
    private void open() {
        // Every write runs inside its own transaction. An SQLiteException here is logged and
        // passed on to the caller.
        try {
            sqLiteDatabase = dbHelper.getWritableDatabase();
            sqLiteDatabase.beginTransaction();
        } catch (SQLiteException e) {
            LogUtils.e(e);
            throw e;
        }
    }

    /**
     * 关闭数据库
     */
    private void close() {
        // The null check lets close run after open failed before assigning the field; otherwise
        // the transaction is marked successful before it ends, so the changes made since open are
        // committed.
        if (sqLiteDatabase != null) {
            sqLiteDatabase.setTransactionSuccessful();
            sqLiteDatabase.endTransaction();
            if (sqLiteDatabase.isOpen()) {
                sqLiteDatabase.close();
            }
            // Resetting to null makes the next open fetch a fresh handle, and a second close call
            // then does nothing.
            sqLiteDatabase = null;
        }
    }

    /**
     * 返回创建表的sql语句
     *
     * @param clz        模型类
     * @param tableName  表名
     * @param primaryKey 指定要设置为主键的字段名
     */
    private String getCreateTableSql(Class clz, String tableName, String primaryKey) {
        // Trace: fields id (int) and name (String) with primaryKey "id" give "(id INTEGER PRIMARY
        // KEY NOT NULL," and "name TEXT,", so the result is "create table if not exists User (id
        // INTEGER PRIMARY KEY NOT NULL,name TEXT);".
        StringBuffer sqlBuffer = new StringBuffer();// 整个语句片段
        // 存放主键以外的字段片段
        StringBuffer otherFieldBuffer = new StringBuffer();
        // Kept apart so the key column, which also carries the opening parenthesis, is written
        // first wherever it is declared in the class.
        StringBuffer primaryKeyBuffer = new StringBuffer();
        sqlBuffer.append("create table if not exists " + tableName + " ");
        Field[] fields = clz.getDeclaredFields();
        for (Field field : fields) {
            field.setAccessible(true);
            String fieldName = field.getName();
            if (fieldName.equals(primaryKey)) {
                primaryKeyBuffer.append("(");
                primaryKeyBuffer.append(fieldName);
                String type = getColumnType(field.getType());
                // Strips the trailing comma from the type so the key constraint can follow; "
                // INTEGER," becomes " INTEGER".
                type = type.substring(0, type.length() - 1);
                primaryKeyBuffer.append(type + " PRIMARY KEY NOT NULL,");
            } else {
                otherFieldBuffer.append(fieldName);// 字段名
                otherFieldBuffer.append(getColumnType(field.getType()));// 字段类型
            }
        }
        sqlBuffer.append(primaryKeyBuffer.toString());
        sqlBuffer.append(otherFieldBuffer.toString());
        // Removes the comma left after the last column before the closing parenthesis.
        sqlBuffer.deleteCharAt(sqlBuffer.length() - 1);
        sqlBuffer.append(");");
        String sql = sqlBuffer.toString();
        return sql;
    }

    /**
     * 返回创建表的sql语句
     *
     * @param clz       模型类
     * @param tableName 表名
     */
    private String getCreateTableSql(Class clz, String tableName) {

        StringBuffer sBuffer = new StringBuffer();

        sBuffer.append("create table if not exists " + tableName + " ");
        // 获取模型类中的字段并遍历
        Field[] fields = clz.getDeclaredFields();
        // 遍历所有的字段
        for (Field field : fields) {
            // 将字段设置为允许访问模式，对于声明为private的字段，也可以进行访问
            field.setAccessible(true);
            String fieldName = field.getName();
            if (fieldName.equals("id")) {
                sBuffer.append("(");
                sBuffer.append(fieldName);
                sBuffer.append(" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,");
            } else {
                String type = getColumnType(field.getType());
                sBuffer.append(fieldName);
                sBuffer.append(type);
            }
        }
        // 删除字符串构建器中的最后一位","
        sBuffer.deleteCharAt(sBuffer.length() - 1);
        sBuffer.append(");");
        String sql = sBuffer.toString();
        return sql;
    }

    /**
     * 获取字段的数据库类型
     *
     * @param fieldType 字段类型
     */
    private String getColumnType(Class fieldType) {
        /**
         * String类型
         */
        if (String.class == fieldType) {
            // Each type string starts with a space and ends with a comma, so callers can append it
            // directly after a column name; callers that need no comma strip the last character.
            return " TEXT,";
        }
        /**
         * 整数类型（int、Integer、long、Long）
         */
        else if ((Integer.TYPE == fieldType) || (Integer.class == fieldType)) {
            return " INTEGER,";
        } else if ((Long.TYPE == fieldType) || (Long.class == fieldType)) {
            return " BIGINT,";
        }
        /**
         * 其他数字型
         */
        else if ((Float.TYPE == fieldType) || (Float.class == fieldType)) {
            return " FLOAT,";
        } else if ((Short.TYPE == fieldType) || (Short.class == fieldType)) {
            return " INT,";
        } else if ((Double.TYPE == fieldType) || (Double.class == fieldType)) {
            return " DOUBLE,";
        }
        /**
         * Blob类型
         */
        else if (byte[].class == fieldType) {
            return " BLOB,";
        } else {
            // Any type not listed above, including boolean, char and byte, is stored as TEXT;
            // cursorToModel reads every column back as a string and parses it by field type.
            return " TEXT,";
        }
    }

    /**
     * 判断表是否存在
     *
     * @param tabName 表名
     */
    private boolean tabIsExist(String tabName) {

        boolean result = false;
        // A null name gives false without opening the database; an exception during the query also
        // leaves the result false.
        if (tabName == null) {
            return false;
        }
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            // 打开只读数据库
            db = dbHelper.getReadableDatabase();
            // 获取查询表名称sql的游标
            String sql = "select count(*) as c from sqlite_master where type ='table' and name =? ";
            // The name is trimmed and bound as a parameter, and count(*) always yields one row, so
            // the table exists only when the count is above zero.
            cursor = db.rawQuery(sql, new String[]{tabName.trim()});
            // 如果游标移动到下个对象
            if (cursor.moveToNext()) {
                int count = cursor.getInt(0);
                if (count > 0) {
                    result = true;
                }
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * 根据模型类找出表中尚不存在的字段，返回这些字段的名称和数据库类型
     *
     * @param db  数据库操作对象
     * @param clz 模型类
     */
    private List<FieldBean> getMissingFields(SQLiteDatabase db, Class clz) {

        List<FieldBean> fieldList = new ArrayList<FieldBean>();

        // The lookup uses the class's simple name as the table name.
        String tableName = clz.getSimpleName();
        // 获取模型类的所有字段放置在字段数组中
        Field[] fields = clz.getDeclaredFields();
        for (Field field : fields) {
            // 设置字段为可访问状态
            field.setAccessible(true);
            // 获取字段名
            String fieldName = field.getName();
            // 获取字段类型
            String fieldType = getColumnType(field.getType());
            // 判断字段名不是"_id" 且字段名不是"$change" 且字段名不是"serialVersionUID"
            if (!fieldName.equals("_id") && !fieldName.equals("$change")
                    && !fieldName.equals("serialVersionUID")) {
                // The stored CREATE statement is read again for each field, with the table name
                // formatted into the SQL text.
                String queryStr = "select sql from sqlite_master where type = 'table' and name = '%s'";
                queryStr = String.format(queryStr, tableName);
                // 执行查询字段sql语句得到缓存数据流Cursor
                Cursor cursor = db.rawQuery(queryStr, null);
                // If sqlite_master has no row for the table, this stays null and every field
                // counts as missing.
                String tableCreateSql = null;
                try {
                    if (cursor != null && cursor.moveToFirst()) {
                        // 查询创建表的sql语句
                        tableCreateSql = cursor.getString(cursor
                                .getColumnIndex("sql"));
                    }
                } catch (Exception e) {
                    LogUtils.e(e);
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                // 如果创建表的sql为空或者创建的sql语句中没有名为fieldName的列,将字段的名字和字段的类型加入到列表
                // A column name follows "(" or "," and is followed by its type.
                if (tableCreateSql == null || !Pattern.compile("[(,]\\s*" + Pattern.quote(fieldName) + "\\s")
                        .matcher(tableCreateSql).find()) {
                    // Example: in "(id INTEGER PRIMARY KEY NOT NULL,name TEXT)", the field name
                    // matches after the comma, but a field nam does not, because "nam" is followed
                    // by "e" rather than whitespace.
                    fieldList.add(new FieldBean(fieldName, fieldType));
                }
            }
        }
        return fieldList;
    }

    /**
     * 根据数据流指针获取得到字段值
     *
     * @param clz    模型类
     * @param cursor 数据指针
     */
    private <T> T cursorToModel(Class clz, Cursor cursor) throws Exception {
        // 使用反射来创建实体类对象
        T t = (T) clz.newInstance();
        // 获取指针中的字段数
        for (int i = 0; i < cursor.getColumnCount(); i++) {
            // 获取字段名
            String fieldName = cursor.getColumnName(i);
            // 根据数据流指针获取得到对应字段的Field对象
            Field field = clz.getDeclaredField(fieldName);
            // 获取该字段的类型
            Class type = field.getType();
            // 设置字段可访问
            field.setAccessible(true);
            // 获取该字段对应的值
            String value = cursor.getString(i);
            // 值不为空时按字段类型转换后赋值
            if (value != null && !value.equals("")) {

                // Conversion follows the Java field type, not the column type; for example, a long
                // field whose stored text is "42" gets Long.parseLong("42"), and types with no
                // branch, such as byte[], keep their default.
                if (type.equals(Byte.class) || type.equals(byte.class)) {
                    // 调用field对象的set()传入对应的实体类和属性值，则可以将实体类的对应属性值设置给该实体类
                    field.set(t, Byte.parseByte(value));
                } else if (type.equals(Short.class) || type.equals(short.class)) {
                    field.set(t, Short.parseShort(value));
                } else if (type.equals(Integer.class)
                        || type.equals(int.class)) {
                    field.set(t, Integer.parseInt(value));
                } else if (type.equals(Long.class) || type.equals(long.class)) {
                    field.set(t, Long.parseLong(value));
                } else if (type.equals(Float.class) || type.equals(float.class)) {
                    field.set(t, Float.parseFloat(value));
                } else if (type.equals(Double.class)
                        || type.equals(double.class)) {
                    field.set(t, Double.parseDouble(value));
                } else if (type.equals(Character.class)
                        || type.equals(char.class)) {
                    // Only the first character of the stored text is kept.
                    field.set(t, value.charAt(0));
                } else if (type.equals(Boolean.class) || type.equals(boolean.class)) {
                    // Boolean.parseBoolean gives true only for the text "true", in any letter
                    // case.
                    field.set(t, Boolean.parseBoolean(value));
                } else if (type.equals(String.class)) {
                    field.set(t, value);
                }
            }
        }
        // The instance comes from newInstance, so the class needs an accessible no-argument
        // constructor; every result column must name a declared field, or getDeclaredField throws
        // and the query method catches it.
        return t;
    }

    /**
     * SQLiteOpenHelper calls onCreate or onUpgrade during the first getReadableDatabase or
     * getWritableDatabase call after init, depending on the file's stored version.
     */
    private class DBHelper extends SQLiteOpenHelper {

        public DBHelper(Context context, String dbName, int version) {

            // A null cursor factory makes the helper use the default cursors.
            super(context, dbName, null, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // 遍历保存数据库表的集合
            for (Table table : tables) {
                // Only the tables registered by createTable before the file is first opened are
                // created here.
                String sql = table.getSql();
                db.execSQL(sql);
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // An upgrade only adds columns; existing columns are never removed or retyped.
            if (newVersion > oldVersion) {
                // 遍历保存数据库表的集合
                for (Table table : tables) {
                    // 获取表名的简单名称字符串
                    String tableName = table.getModelClass().getSimpleName();
                    // 获取表中缺少的字段列表
                    List<FieldBean> fieldList = getMissingFields(db, table.getModelClass());
                    // 遍历缺少的字段列表
                    for (FieldBean fieldBean : fieldList) {
                        // 获取字段名
                        String fieldName = fieldBean.getFieldName();
                        // 获取字段的数据库类型
                        String fieldType = fieldBean.getFieldType();

                        StringBuffer sb = new StringBuffer("ALTER TABLE ");

                        sb.append(tableName);
                        sb.append(" ADD COLUMN ");
                        sb.append(fieldName);
                        // Drops the trailing comma from the type; for example, an int field age
                        // yields "ALTER TABLE User ADD COLUMN age INTEGER".
                        sb.append(fieldType.substring(0, fieldType.length() - 1));

                        String sql = sb.toString();
                        db.execSQL(sql);
                    }
                }
            }
        }
    }
}
