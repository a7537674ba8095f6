/*
 * Wraps one OpenDoorDbHelper in a lazily created singleton and exposes count, query, insert,
 * update and delete helpers over the SQLite database. Most methods are synchronized on that single
 * instance, so callers on different threads run one at a time. Batch writes run inside one
 * transaction, so a failing row rolls back the whole batch. Query methods hand back open cursors
 * that the caller must close. Count and write helpers catch exceptions and report failure as 0 or
 * false rather than throwing.
 */
package com.welvetec.sqldatabase;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.welvetec.opendoor.Logger;
import com.welvetec.opendoor.AppContextHolder;

import java.util.List;

public final class DatabaseManager {
    /**
     * Opened in the constructor; every method gets its readable or writable database from this
     * helper.
     */
    private OpenDoorDbHelper dbHelper;

    /**
     * Private, so the only instance is the one built by SingletonHolder.
     */
    private DatabaseManager(Context context) {
        dbHelper = new OpenDoorDbHelper(context);
        Logger.log("QC202/DBManager", " DBManager " + Thread.currentThread().getName() + " helper " + dbHelper);
    }

    /**
     * 表中数量
     *
     * @param tableName 表名
     * @return 数量
     */
    public final int countRows(String tableName, String whereStr, String[] params) {
        int count = 0;
        Cursor cursor = null;
        try {
            StringBuilder sb = new StringBuilder("select count(1) from ");
            // The table name and where text are concatenated into the SQL, and only params are
            // bound. An empty whereStr leaves a trailing "where", which fails to parse; the
            // exception is caught and the method returns 0.
            sb.append(tableName).append(" where ").append(whereStr);
            cursor = dbHelper.getReadableDatabase().rawQuery(sb.toString(), params);
            // A failed query and an empty match both yield 0, so callers cannot tell them apart.
            if (cursor != null && cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }
        return count;
    }


    /**
     * 查询
     *
     * @param tabName        表名
     * @param whereClause    条件语句,例如 "id=1 and name='bb'"
     * @param selectionArgs  条件语句参数,例如 whereScript:"id = ?"  selectionArgs:new String[]{"1"}
     * @return 查询结果
     */
    private synchronized Cursor queryTable(String tabName, String whereClause, String[] selectionArgs) {
        // Passing null columns selects every column. The cursor is returned open, and closing it
        // is the caller's job.
        return dbHelper.getReadableDatabase().query(tabName
                , null
                , whereClause
                , selectionArgs
                , null, null, null, null);
    }

    /**
     * 执行查询语句
     * @param rawQuerySQL rawQuery 语句
     */
    public final synchronized Cursor rawQuery(String rawQuerySQL) {
        // Delegates with no bind arguments, so any values must already be written into the SQL
        // text.
        return executeQuery(rawQuerySQL,null);
    }

    /**
     * 执行查询语句
     *
     * @param rawQuerySQL rawQuery 语句
     */
    public final synchronized Cursor executeQuery(String rawQuerySQL, String[] args) {
        Logger.log("QC202/DBManager", "SQL = " + rawQuerySQL);
        // The cursor stays open after the lock is released, and the caller must close it.
        return dbHelper.getReadableDatabase().rawQuery(rawQuerySQL, args);

    }

    /**
     * 查询
     *
     * @param tabName        表名
     * @param whereClause    条件语句,例如 "id=1 and name='bb'"
     * @param selectionArgs  条件语句参数,例如 whereScript:"id = ?"  selectionArgs:new String[]{"1"}
     * @return 查询结果
     */
    public final synchronized Cursor queryCursor(String tabName, String whereClause, String[] selectionArgs) {
        return queryTable(tabName,whereClause,selectionArgs);
    }

    /**
     * table count
     *
     * @param tabName 表名
     * @return 行数
     */
    public final synchronized int countTableRows(String tabName) {
        int count = 0;
        Cursor cursor = null;
        SQLiteDatabase readableDatabase = dbHelper.getReadableDatabase();
        // The table name is concatenated directly into the SQL; nothing is bound.
        String sql = "select count(*) from " + tabName;
        try {
            cursor = readableDatabase.rawQuery(sql, null);
            if (cursor != null && cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }
        return count;
    }


    /**
     * 批量插入
     *
     * @param tabName       表名
     * @param contentValues 数据
     * @return 是否成功
     */
    public final synchronized boolean insertAll(String tabName, List<ContentValues> contentValues) {
        // Runs all inserts in one transaction. insertOrThrow throws on the first bad row, which
        // skips setTransactionSuccessful, so endTransaction rolls back every row. For example,
        // with three rows where the second fails, none are kept and false is returned. An empty
        // list commits nothing and returns true.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        boolean isSuccess = false;
        db.beginTransaction();
        try {
            for (ContentValues values : contentValues) {
                db.insertOrThrow(tabName, null, values);
            }
            db.setTransactionSuccessful();
            isSuccess = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
        return isSuccess;
    }
    /**
     * 插入
     *
     * @param tabName       表名
     * @param values 数据
     */
    public final synchronized long insertRow(String tabName, final ContentValues values) {

        // CONFLICT_REPLACE deletes any row that clashes on a primary or unique key before
        // inserting. The returned value comes from insertWithOnConflict.
        return dbHelper.getWritableDatabase().insertWithOnConflict(tabName, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * 批量插入或者替换，有PK冲突的就替换
     *
     * @param tabName       表名
     * @param contentValues 数据
     * @return 是否成功
     */
    public final synchronized boolean insertAllOrReplace(String tabName, List<ContentValues> contentValues) {
        // Works like insertAll, but rows clashing on a key replace the stored row instead of
        // aborting. Any exception still rolls back the whole batch and returns false.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        boolean isSuccess = false;
        db.beginTransaction();
        try {
            for (ContentValues values : contentValues) {
                db.insertWithOnConflict(tabName, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
            isSuccess = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
        return isSuccess;
    }

    /**
     * 删除满足id的表记录
     *
     * @param ids        已经同步的数据id列表
     * @param TabName    表名
     * @return 是否成功
     */
    public final synchronized boolean deleteIds(List<String> ids, String TabName) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            // Ids arrive as strings, and the cast makes each one compare as an integer against the
            // INTEGER id column, so "42" matches row 42.
            String where = "id= CAST(? AS INTEGER)";
            for (String id : ids) {
                db.delete(TabName, where, new String[]{id});
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            // The finally block still runs endTransaction without the success mark, so every
            // delete in the batch is rolled back. Ids that match no row are not errors, and the
            // method then returns true.
            return false;
        } finally {
            db.endTransaction();
        }
        return true;
    }

    /*******************************************************************
     * 函数名：       updateAll
     * 函数作用：   按id更新数据表
     * 输入参数：   TabName 表名,contentValues 更新数据(须含id)
     * 返回结果:     true 更新成功，false 更新失败
     ********************************************************************/
    public final synchronized boolean updateAll(String TabName, List<ContentValues> contentValues) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            String where = "id= CAST(? AS INTEGER)";
            for (ContentValues values : contentValues)
                db.update(TabName, values, where, new String[]{Long.toString(values.getAsLong("id"))});
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            db.endTransaction();
        }
        return true;
    }

    /**
     * 删除表数据
     */
    public final synchronized boolean deleteWhere(String tabname, String where, String[] selectionArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            // Not wrapped in a transaction. Returns true only when at least one row was deleted,
            // so zero matches and an exception both give false.
            int caseDelete = db.delete(tabname, where, selectionArgs);
            return caseDelete != 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * The holder class is initialised on the first call, which builds the manager with whatever
     * AppContextHolder.appContext holds at that moment.
     */
    public static DatabaseManager getInstance() {
        return SingletonHolder.instance;
    }

    static final class SingletonHolder {
        public static final DatabaseManager instance = new DatabaseManager(AppContextHolder.appContext);
    }
}
