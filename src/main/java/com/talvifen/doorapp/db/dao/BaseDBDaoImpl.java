/*
 * Maps entity objects to rows of one SQLite table by reflection. The constructor reads the table
 * name from the Table annotation, collects methods through DBOperateSQLiteHelper.joinMethods and
 * remembers the getter marked PrimaryKey. Writes turn non-null getter values into ContentValues
 * through setContentValues. Reads create entities with clazz.newInstance and fill them through
 * setters found by name in getEntityFromCursor. Every public operation first calls checkDBOpened,
 * which lazily gets the database from the helper. Writes take the one static lock with
 * lock()/unlock(), while queries synchronize on that same object's monitor.
 */
package com.talvifen.doorapp.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.talvifen.doorapp.db.DBOperateSQLiteHelper;
import com.talvifen.doorapp.db.DBSQLiteOpenHelper;
import com.talvifen.doorapp.db.annotation.Column;
import com.talvifen.doorapp.db.annotation.Id;
import com.talvifen.doorapp.db.annotation.PrimaryKey;
import com.talvifen.doorapp.db.annotation.Table;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/** 数据库dao， 默认实现 **/
public class BaseDBDaoImpl<T> implements BaseDBDao<T> {
    /**
     * Mode flags for setContentValues: insert mode builds a "(cols) values(...)" fragment, and
     * update mode builds a "col='v'" list and also leaves out the PrimaryKey getter.
     */
    protected static final int METHOD_INSERT = 0;
    protected static final int METHOD_UPDATE = 1;
    /**
     * Static, so it is shared by every DAO instance of every entity class, not just instances of
     * one table.
     */
    protected static final ReentrantLock lock = new ReentrantLock();

    /**方法集合*/
    protected List<Method> allMethods;
    /**打开的数据库*/
    protected SQLiteDatabase db = null;
    /** 操作数据库的dbhelper **/
    protected DBSQLiteOpenHelper dbHelper;
    /**
     * Entity class, instantiated for each read row and searched for setters by name.
     */
    protected Class<T> clazz;
    /**
     * Stays null when the entity class has no Table annotation.
     */
    protected String tableName;
    /**主键方法*/
    protected Method primaryKeyMethod;
    /**主键*/
    protected String primaryKey;
    /**
     * Holds the entity's fully qualified class name and is used as the log tag.
     */
    protected String TAG;

    /**
     * @param clazz
     *            the clazz to set
     */
    public BaseDBDaoImpl(DBSQLiteOpenHelper helper, Class<T> clazz) {
        this.dbHelper = helper;
        // With a null clazz, the type argument is read from the runtime class's generic
        // superclass. That only works for a subclass declared with a concrete argument, such as
        // extends BaseDBDaoImpl<User>; otherwise the cast to ParameterizedType fails.
        if (clazz == null) {
            // 根据泛型的知识获取T的class
            clazz = (Class<T>) ((ParameterizedType) super.getClass()
                    .getGenericSuperclass()).getActualTypeArguments()[0];
            this.clazz = clazz;
        }else {
            this.clazz = clazz;
        }
        TAG = clazz.getName();
        // 需要进行数据库操作
        if (this.clazz.isAnnotationPresent(Table.class)) {
            this.tableName = this.clazz.getAnnotation(Table.class).name();
        }
        // 获取java类的所有方法
        allMethods = DBOperateSQLiteHelper.joinMethods(this.clazz.getDeclaredMethods());
        // 设置主键方法
        for (Method method : allMethods) {
            //标志为主键的方法
            if (method.isAnnotationPresent(PrimaryKey.class)) {
                this.primaryKeyMethod = method;
                // The key column name comes from the Column annotation on the same getter, so a
                // PrimaryKey getter must also carry Column. Because of the break, only the first
                // marked getter counts.
                this.primaryKey = method.getAnnotation(Column.class).name();
                break;
            }
        }
        //确保数据库已经打开，避免出现数据库为空的状况
        checkDBOpened();
    }

    @Override
    public long insert(T t) {
        long result = -1L;
        // Returns -1 for a null entity, the same value SQLiteDatabase.insert returns on failure.
        if (t == null) return -1L;
        checkDBOpened();
        lock.lock();
        try {
            ContentValues cv = new ContentValues();
            // The returned fragment only feeds the log line; cv carries the values that are
            // actually inserted.
            String sql = setContentValues(t, cv, METHOD_INSERT);
            result = db.insert(tableName, null, cv);
            Log.i("", "sql:" + sql);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            lock.unlock();
        }
        return result;
    }

    @Override
    public long[] insertList(List<T> values) {
        if (values == null) return new long[0];
        checkDBOpened();
        // If an exception stops the loop, the remaining slots stay 0. The transaction is then
        // never marked successful, so endTransaction rolls back the rows already inserted.
        long[] result = new long[values.size()];
        try {
            lock.lock();
            int len = values.size();
            // All inserts commit together, and only if setTransactionSuccessful is reached before
            // endTransaction.
            db.beginTransaction();  //手动设置开始事务
            for (int i = 0; i < len; i++) {
                T t = values.get(i);
                ContentValues cv = new ContentValues();
                setContentValues(t, cv, METHOD_INSERT);
                result[i] = db.insert(tableName, null, cv);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();//处理完成
            lock.unlock();
        }

        return result;
    }

    @Override
    public long update(ContentValues cv, String whereClause, String[] whereArgs) {
        checkDBOpened();
        long num = -1;
        try {
            lock.lock();  // 获得锁
            // Returns the number of rows changed; num stays -1 if the call throws.
            num = db.update(tableName, cv, whereClause, whereArgs);
            Log.i(TAG, "sql:[update]: update " + tableName + " set "
                    + cv.toString() + " where "
                    + whereClause + whereArgs);
        } catch (Exception e) {
            e.printStackTrace();
            Log.i(TAG, "update error");
        } finally {
            lock.unlock();  // 妥善的释放锁
        }
        return num;
    }

    @Override
    public long update(T t, String whereClause, String[] whereArgs) {
        if (t == null) return -1L;
        checkDBOpened();
        long num = -1;
        lock.lock();  // 获得锁
        try {
            ContentValues cv = new ContentValues();
            // A non-blank caller clause is kept as is. Otherwise, when a key is declared, the
            // clause is rebuilt from the entity: with key "user_id" and a getter returning 42,
            // whereClause becomes "user_id = ?" with args {"42"}.
            if(isOperationByPrimaryKey(whereClause)) {
                Object value = primaryKeyMethod.invoke(t);
                whereClause = primaryKey + " = ?";
                whereArgs = new String[]{String.valueOf(value)};
            }
            // Update mode leaves out null values and the Id and PrimaryKey getters, so only
            // non-null, non-key columns change.
            String sql = setContentValues(t, cv, METHOD_UPDATE);
            num = db.update(tableName, cv, whereClause, whereArgs);
            Log.i(TAG, "sql:[update]: update " + tableName + " set "
                    + sql + " where "
                    + whereClause + whereArgs);
        } catch (Exception e) {
            e.printStackTrace();
            Log.i(TAG, "update error");
        } finally {
            lock.unlock();  // 妥善的释放锁
        }
        return num;
    }

    @Override
    public long[] updateList(List<T> values) {
        if (values == null) return new long[0];
        checkDBOpened();
        long[] result = new long[values.size()];
        try {
            lock.lock();
            db.beginTransaction();  //手动设置开始事务
            for (int i = 0; i < values.size(); i++) {
                T t = values.get(i);
                ContentValues cv = new ContentValues();
                // The clause starts null on purpose, so the check depends only on whether a key is
                // declared, and each entity is matched by its own key value.
                String whereClause = null;
                String[] whereArgs = null;
                if(isOperationByPrimaryKey(whereClause)) {
                    Object value = primaryKeyMethod.invoke(t);
                    whereClause = primaryKey + " = ?";
                    whereArgs = new String[]{String.valueOf(value)};
                }
                setContentValues(t, cv, METHOD_UPDATE);
                long num = db.update(tableName, cv, whereClause, whereArgs);
                result[i] = num;
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            Log.i(TAG, "updateList error");
        } finally {
            db.endTransaction();//处理完成
            lock.unlock();
        }
        return result;
    }

    @Override
    public long insertOrUpdate(T t) {
        if (t == null) return -1L;
        // Counts rows that have this entity's key value and updates on a match, otherwise inserts.
        // With no declared key, or if reading the key throws, it falls through to insert.
        if(isOperationByPrimaryKey(null)) {
            try {
                Object object = primaryKeyMethod.invoke(t);
                String whereClause = primaryKey + " = ?";
                String[] whereArgs = new String[]{String.valueOf(object)};
                int count = queryCount(whereClause, whereArgs);
                if (count > 0) {
                    return update(t, whereClause, whereArgs);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return insert(t);
    }

    @Override
    public long insertOrUpdate(T t, String whereClause, String[] whereArgs) {
        if (t == null) return -1L;
        try {
            // A null clause counts every row of the table, so any existing row sends the call to
            // update. Update then substitutes the primary-key clause when a key is declared.
            int count = queryCount(whereClause, whereArgs);
            if (count > 0) {
                return update(t, whereClause, whereArgs);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return insert(t);
    }

    @Override
    public long insertOrUpdateList(List<T> list) {
        // The result is the number of entities handed to insertList plus updateList, not rows
        // written: 3 new and 2 existing entities give 5 even if an insert returned -1.
        long num = 0L;
        if (list == null || list.isEmpty()) return num;
        List<T> addList = new ArrayList<>();
        List<T> updateList = new ArrayList<>();
        if(isOperationByPrimaryKey(null)) {
            String whereClause = null;
            String[] whereArgs = null;
            // Every entity is sorted by its own count query before any write; both batches then
            // run afterwards in their own transactions.
            for (T t : list) {
                try {
                    Object object = primaryKeyMethod.invoke(t);
                    whereClause = primaryKey + " = ?";
                    whereArgs = new String[]{String.valueOf(object)};
                } catch (Exception e) {
                    e.printStackTrace();
                }
                int count = queryCount(whereClause, whereArgs);
                if (count > 0) {
                    updateList.add(t);
                } else {
                    addList.add(t);
                }
            }
        }else {
            addList.addAll(list);
        }

        if (addList.size() > 0) {
            long[] insertResults = insertList(addList);
            num = insertResults.length;
        }
        if (updateList.size() > 0) {
            long[] updateResults = updateList(updateList);
            num = num + updateResults.length;
        }
        return num;
    }

    @Override
    public String setContentValues(T values, ContentValues cv, int methodFlag)
            throws InvocationTargetException, InstantiationException,
            IllegalAccessException {
        // The three buffers only build SQL text for logging; they are never executed.
        StringBuffer insertKeys = new StringBuffer("(");
        StringBuffer insertValues = new StringBuffer(" values(");
        StringBuffer updateValues = new StringBuffer(" ");
        // Each method in allMethods is expected to carry Column, since column.name() is used below
        // without a null check.
        for (Method method : allMethods) { // 遍历所有的方法
            Column column = method.getAnnotation(Column.class);
            method.setAccessible(true);
            Object object = method.invoke(values);  // 得到执行方法的返回值
            // Null values are skipped, so an insert leaves the column at its default and an update
            // leaves it unchanged.
            if (object == null) { // 值不为空才插入或更新
                continue;
            }
            // Id getters are never written in either mode, which leaves the value to the database,
            // such as an auto-increment id.
            if (method.isAnnotationPresent(Id.class)) { // 主键略过
                continue;
            }
            if(methodFlag == METHOD_UPDATE && method.isAnnotationPresent(PrimaryKey.class)) {
                continue;
            }
            // Every value is stored as its String.valueOf text, for example Boolean true as
            // "true", and the column's type affinity converts it.
            cv.put(column.name(), String.valueOf(object));
            if (methodFlag == METHOD_INSERT) {
                insertKeys.append(column.name()).append(",");
                insertValues.append("'").append(object).append("',");
            } else {
                updateValues.append(column.name()).append("=").append("'").append(object).append("',");
            }
        }
        if (methodFlag == METHOD_INSERT) {
            // Drops the trailing comma. Example: name "Ann" and age 30 give "(name,age)
            // values('Ann','30')", and in update mode " name='Ann',age='30' ".
            insertKeys = insertKeys.deleteCharAt(insertKeys.length() - 1).append(")");
            insertValues = insertValues.deleteCharAt(insertValues.length() - 1).append(")");
            return insertKeys.toString() + insertValues.toString();
        }
        return updateValues.deleteCharAt(updateValues.length() - 1).append(" ").toString();
    }

    @Override
    public Cursor rawQuery(String sql, String[] selectionArgs) {
        checkDBOpened();
        // The returned cursor belongs to the caller, who must close it.
        synchronized (lock) {
            return db.rawQuery(sql, selectionArgs);
        }
    }

    @Override
    public Cursor queryCursor(String[] columns, String selection, String[] selectionArgs) {
        checkDBOpened();
        synchronized (lock) {
            return db.query(tableName, columns, selection, selectionArgs, null, null, null);
        }
    }

    @Override
    public T query(String[] columns, String selection, String[] selectionArgs) {
        checkDBOpened();
        Cursor cursor;
        synchronized (lock) {
            cursor = db.query(tableName, columns, selection, selectionArgs,
                    null, null, null);
        }
        T t = null;
        if(cursor != null) {
            try {
                // On an empty result, moveToFirst leaves the cursor after the last row, so t stays
                // null.
                cursor.moveToFirst();
                if (!cursor.isAfterLast()) {
                    // newInstance needs an accessible no-argument constructor on the entity.
                    t = clazz.newInstance();
                    getEntityFromCursor(t, cursor, cursor.getColumnNames());
                }
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        closeCursor(cursor);
        return t;
    }

    @Override
    public List<T> queryList(String[] columns, String selection, String[] selectionArgs) {
        // Both short overloads pass distinct=true, so duplicate rows are dropped.
        return queryList(true, columns, selection, selectionArgs, null, null, null, null);
    }

    @Override
    public List<T> queryList(String[] columns, String selection, String[] selectionArgs, String groupBy) {
        return queryList(true, columns, selection, selectionArgs, groupBy, null, null, null);
    }

    @Override
    public List<T> queryList(boolean distinct, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
        checkDBOpened();
        Cursor cursor;
        synchronized (lock) {
            cursor = db.query(distinct, tableName, columns, selection,
                    selectionArgs, groupBy, having, orderBy, limit);
        }
        List<T> result = new ArrayList<T>();
        try {
            // Rows are mapped with the cursor's own column names, not the requested columns array.
            getListFromCursor(result, cursor, columns);
            closeCursor(cursor);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 查询多条记录
     */
    public List<T> queryList(String sql, String[] selectionArgs) {
        // Takes the text between the first lowercase "select" and the first "from". For "select
        // name, age from user" the substring " name, age " splits and trims to ["name","age"].
        int start = sql.indexOf("select") + 6;
        int end = sql.indexOf("from");
        String[] columnNames = sql.substring(start, end).split(",");
        int len = columnNames.length;
        for (int i = 0; i < len; i++) {
            columnNames[i] = columnNames[i].trim();
        }
        checkDBOpened();
        List<T> result = new ArrayList<T>();
        Cursor cursor = rawQuery(sql, selectionArgs);
        try {
            getListFromCursor(result, cursor, columnNames);
            closeCursor(cursor);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public int queryCount(String selection, String[] selectionArgs) {
        checkDBOpened();
        // Counts by fetching every matching row and calling getCount; the cursor is closed before
        // the count is returned.
        synchronized (lock) {
            Cursor cursor = db.query(tableName, null, selection, selectionArgs,
                    null, null, null);
            int count = cursor != null ? cursor.getCount() : 0;
            closeCursor(cursor);
            return count;
        }
    }

    @Override
    public void getListFromCursor(List<T> result, Cursor cursor, String[] columns)
            throws IllegalAccessException, InstantiationException {
        if (cursor == null) {
            Log.i(TAG, "查询的游标为空");
            return;
        }
        if(result == null){
            result = new ArrayList<T>();
        }
        T t;
        // Builds one new entity per row, from first to last.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            t = clazz.newInstance();
            getEntityFromCursor(t, cursor, cursor.getColumnNames());
            result.add(t);
            cursor.moveToNext();
        }
    }

    @Override
    public void getEntityFromCursor(T t, Cursor cursor, String[] columns)
            throws IllegalAccessException, InstantiationException {
        // An empty or exhausted cursor returns early and leaves t untouched.
        if (cursor == null || cursor.getCount() <= 0 || cursor.isAfterLast()) {
            Log.i(TAG, "查询的游标为空");
            return;
        }
        if(t == null){
            t = clazz.newInstance();
        }
        List<String> asList = null;
        if (columns != null) {
            asList = Arrays.asList(columns);
        }
        for (Method method : allMethods) { // 遍历所有的方法
            Column column = method.getAnnotation(Column.class);
            Class<?> returnType = method.getReturnType();
            // With a columns list, getters whose column is not listed are skipped; with null
            // columns every getter is tried.
            if (asList != null && !asList.contains(column.name())) {
                continue;
            }
            String methodName = method.getName();
            String setMethodName = null;
            // 根据get/is方法名得到对应的set方法名
            if ("get".equals(methodName.substring(0, 3))) {
                setMethodName = "set" + methodName.substring(3);
            } else if ("is".equals(methodName.substring(0, 2))) {
                setMethodName = "set" + methodName.substring(2);
            }else {
                Log.i(TAG, "未找到 " + methodName + " 对应的set方法");
                continue;
            }
            try {
                Method setMethod = clazz.getDeclaredMethod(setMethodName, returnType);
                //如果是整型,则只需要将值插入即可
                if (int.class == returnType || Integer.class == returnType) {
                    // Integers are read directly with getInt; every other type is read as text and
                    // then parsed.
                    setMethod.invoke(t, cursor.getInt(cursor.getColumnIndex(column.name())));
                } else {
                    String str = cursor.getString(cursor.getColumnIndex(column.name()));
                    if (String.class == returnType) {
                        setMethod.invoke(t, str);
                    } else if (long.class == returnType || Long.class == returnType) {
                        // A NULL column gives a null string here, and Long.valueOf rejects it with
                        // NumberFormatException, caught below, so that field stays unset.
                        setMethod.invoke(t, Long.valueOf(str));
                    }else if (long.class == returnType || Long.class == returnType){
                        setMethod.invoke(t, Long.valueOf(str));
                    }else if (float.class == returnType || Float.class == returnType){
                        setMethod.invoke(t, Float.valueOf(str));
                    }else if (double.class == returnType || Double.class == returnType){
                        setMethod.invoke(t, Double.valueOf(str));
                    }else if (boolean.class == returnType || Boolean.class == returnType){
                        // setContentValues stores booleans as "true"/"false", which read back
                        // correctly; any other text, such as "1", becomes false.
                        setMethod.invoke(t, Boolean.valueOf(str));
                    }else {
                        //其他类型按字符串传入
                        setMethod.invoke(t, str);
                    }
                }
            } catch (NoSuchMethodException e) {
                // Setter failures are logged per field and the loop goes on, so one bad column
                // does not stop the others; IllegalAccessException still propagates to the caller.
                e.printStackTrace();
                Log.i(TAG, setMethodName + " 失败");
            } catch (InvocationTargetException e) {
                e.printStackTrace();
                Log.i(TAG, setMethodName + " 失败");
            } catch (NumberFormatException e) {
                e.printStackTrace();
                Log.i(TAG, setMethodName + " 失败");
            }
        }
    }

    /**
     * 是否根据主键来操作
     * @param whereClause 条件语句
     * @return 判断是否按主键来进行操作
     */
    protected boolean isOperationByPrimaryKey(String whereClause){
        // Returns true only when the clause is null or blank and a key column name is known; a
        // clause of "  " counts as blank.
        if((whereClause != null && whereClause.trim().length() > 0)
                || this.primaryKey == null || this.primaryKey.length() <= 0){
            return false;
        }
        return true;
    }

    @Override
    public long delete(String whereClause, String[] whereArgs) {
        checkDBOpened();
        try {
            lock.lock();
            // Returns the number of deleted rows, or -1 when the delete throws.
            return db.delete(tableName, whereClause, whereArgs);
        } catch (Exception e) {
            e.printStackTrace();
            return -1L;
        }finally {
            lock.unlock();
        }
    }

    @Override
    public long deleteAll() {
        checkDBOpened();
        try {
            lock.lock();
            // A null clause deletes every row and returns how many were removed.
            return db.delete(tableName, null, null);
        } catch (Exception e) {
            e.printStackTrace();
            return -1L;
        }finally {
            lock.unlock();
        }
    }

    /**
     * 确保数据库已经打开
     * 如果关闭，则打开
     */
    protected void checkDBOpened() {
        // Checked first without the lock, then checked again under the lock in
        // startReadableDatabase, so concurrent callers open the database only once.
        if (db == null || !db.isOpen()) {
            startReadableDatabase();
        }
    }

    /**
     * 开启一个可读数据库
     */
    protected void startReadableDatabase() {
        try {
            lock.lock();
            if (db == null || !db.isOpen()) {
                // Writes also use this handle; SQLiteOpenHelper.getReadableDatabase normally
                // returns the same writable database unless opening it for writing fails.
                db = dbHelper.getReadableDatabase();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Accepts null, so callers can pass a cursor from a query that returned nothing.
     */
    public void closeCursor(Cursor cursor){
        if(cursor != null){
            cursor.close();
        }
    }
}
