package com.talvifen.doorapp.db.dao;

import android.content.ContentValues;
import android.database.Cursor;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

/** 数据库dao基类 **/
public interface BaseDBDao<T> {
    /**
     * 查询返回游标
     * @param selectionArgs 条件
     * @return 查询结果的游标
     */
    Cursor queryCursor(String[] columns, String selection, String[] selectionArgs);

    /**
     * 根据条件查询，返回第一条记录所表示的实体
     * @param selectionArgs 条件
     * @return 返回改记录所属的实体
     */
    T query(String[] columns, String selection, String[] selectionArgs);

    /**
     * 根据条件的到查询到的数据库条目
     * @param selection 查询的条件
     * @param selectionArgs 参数
     * @return
     */
    int queryCount(String selection, String[] selectionArgs);

    /**
     * 保存对象到数据库
     * 返回插入行的id，失败返回-1
     * @param t
     * @return
     */
    long insert(T t);

    /**
     * 保存/更新数据
     * @param t 要保存的实体
     * @return 如果查找到了就更新，否则添加
     */
    long insertOrUpdate(T t);

    /**
     * 保存/更新实体
     * @param t 要更新的实体
     * @param whereClause 指定条件
     * @param whereArgs 参数
     * @return
     */
    long insertOrUpdate(T t, String whereClause, String[] whereArgs);

    /**
     * 保存/更新数据
     * @param list  要保存的实体
     * @return 如果查找到了就更新，否则添加
     */
    long insertOrUpdateList(List<T> list);

    /**
     * 更新对象到数据库
     * 返回受影响的行数，失败返回-1
     * @param t 根据指定的字段更新
     * @param whereClause 更新的对象的条件
     * @param whereArgs 参数
     * @return
     */
    long update(T t, String whereClause, String[] whereArgs);

    /**
     * 更新对象到数据库
     * 返回受影响的行数，失败返回-1
     * @param values 根据ContentValues来更新数据库
     * @param whereClause 更细的对象的条件
     * @param whereArgs 参数
     * @return
     */
    long update(ContentValues values, String whereClause, String[] whereArgs);

    /**
     * 批量插入数据
     * @param values
     * @return
     */
    long[] insertList(List<T> values);

    /**
     * 批量更新数据
     * @param values
     * @return
     */
    long[] updateList(List<T> values);

    /**
     * 将实体的字段值写入ContentValues
     * @param values 需要更新数据库的实体
     * @param cv 要填充的ContentValues
     * @param mode 决定是添加还是更新
     * @return 对应的sql片段
     * @throws IllegalAccessException 调用方法异常
     * @throws InvocationTargetException  调用方法异常
     */
    String setContentValues(T values, ContentValues cv, int mode) throws InvocationTargetException, InstantiationException, IllegalAccessException;

    /**
     * 执行sql语句查询
     * @param sql sql语句
     * @param selectionArgs 条件。将"?"替换成selectionArgs的元素值
     * @return 查询结果的游标
     */
    Cursor rawQuery(String sql, String[] selectionArgs);

    /**
     * 删除符合条件的所有数据
     * @param whereClause 更细的对象的条件
     * @param whereArgs 参数
     * @return
     */
    long delete(String whereClause, String[] whereArgs);

    /**
     * 根据条件查询，返回多条记录所表示的实体
     * @param columns 查询的字段
     * @param selectionArgs 查询的条件
     * @return 返回改记录所属的实体
     */
    List<T> queryList(String[] columns, String selection, String[] selectionArgs);

    /**
     * 根据条件查询，返回多条记录所表示的实体
     * @param columns 查询的字段
     * @param selectionArgs 查询的条件
     * @param groupBy 根据某个列分组
     * @return 返回改记录所属的实体
     */
    List<T> queryList(String[] columns, String selection, String[] selectionArgs, String groupBy);

    /**
     *
     * @param distinct 是否过滤重复的数据
     * @param columns  查询的字段
     * @param selection 条件参数（查询的条件）
     * @param selectionArgs 查询的条件
     * @param groupBy  根据某个列分组
     * @param having  筛选条件
     * @param orderBy  根据某个字段排序
     * @param limit   分页参数
     * @return 返回多条记录（查询结果）
     */
    List<T> queryList(boolean distinct, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit);

    /**
     * 从游标中将记录读到为对象列表
     * @param result 结果列表
     * @param cursor 游标
     * @param columns 列名
     * @throws IllegalAccessException 反射异常
     * @throws InstantiationException 反射异常
     */
    void getListFromCursor(List<T> result, Cursor cursor, String[] columns) throws IllegalAccessException, InstantiationException;

    /**
     * 从游标中获取实体
     * @param t 实体对象
     * @param cursor 游标
     * @param columns  列名
     * @throws IllegalAccessException 反射异常
     * @throws InstantiationException 反射异常
     */
    void getEntityFromCursor(T t, Cursor cursor, String[] columns) throws IllegalAccessException, InstantiationException;

    /**
     * 删除所有的数据
     * @return
     */
    long deleteAll();
}
