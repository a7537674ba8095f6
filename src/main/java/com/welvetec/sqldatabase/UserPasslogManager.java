/*
 * Keeps a local SQLite cache of door pass records in the userpasslog table, grouped by device MAC.
 * Incoming device records go through insertPassRecords, which turns them into UserPasslog rows
 * with status "new". insertPasslogs then trims the table, drops rows already cached for that MAC
 * and bulk-inserts the rest. Callers read pending rows with loadNewPasslogs, write them back
 * through replacePasslogs, and query the highest cached or uploaded record index per device. All
 * state lives in the database reached through DatabaseManager.
 */
package com.welvetec.sqldatabase;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.welvetec.opendoor.Logger;
import com.welvetec.qdaccess.QDPassRecordEntity;

import java.util.ArrayList;
import java.util.List;

public final class UserPasslogManager {

  private UserPasslogManager() {
  }

  /**
   * The JVM initializes this holder class on first access, so the instance is created once,
   * lazily, on the first getInstance call.
   */
  private static final class UserPasslogManagerHolder {
    public static final UserPasslogManager instance = new UserPasslogManager();
  }

  public static UserPasslogManager getInstance() {
    return UserPasslogManagerHolder.instance;
  }

  /**
   * A null or empty list returns without touching the database. Records with method "12" get no
   * row of their own, but they stay in the list that findUploadRecord searches.
   */
  public static void insertPassRecords(String mac, List<QDPassRecordEntity> records) {
    if (null == records || records.isEmpty()) {
      return;
    }
    ArrayList<UserPasslog> pl = new ArrayList<UserPasslog>(records.size());
    for (int i = 0; i < records.size(); i++) {
      UserPasslog passlog = new UserPasslog();
      QDPassRecordEntity r = records.get(i);
      //通行方式为12的记录不插入
      if ("12".equals(r.passby_method)) {
        continue;
      }
      passlog.setIndex(r.record_index);
      passlog.setAppUserID(r.app_user_id);
      if (!TextUtils.isEmpty(r.server_id)) {
        passlog.setServerID(r.server_id);
      }
      if (!TextUtils.isEmpty(r.room_id)) {
        passlog.setRoomID(r.room_id);
      }
      // A record without its own MAC falls back to the caller's mac, which is also the key
      // insertPasslogs uses for its duplicate check.
      passlog.setDeviceMac(TextUtils.isEmpty(r.mac_addr) ? mac : r.mac_addr);
      passlog.setCreateTime(r.create_time);
      passlog.setPassMethod(r.passby_method);
      passlog.setStatus("new");
      // For method "10", the result code comes from the matching "12" record's app_user_id, parsed
      // as an integer and only when it is non-empty and all digits. Otherwise the code is left unset.
      if ("10".equals(r.passby_method)) {
        //结果码取自同一时间的通行方式为12的记录
        QDPassRecordEntity up_record = findUploadRecord(r, records);
        if (null != up_record && !TextUtils.isEmpty(up_record.app_user_id) && TextUtils.isDigitsOnly(up_record.app_user_id)) {
          passlog.setPass_result_code(Integer.valueOf(up_record.app_user_id));
        }
      } else {
        passlog.setPass_result_code(r.pass_result_code);
      }
      pl.add(passlog);
    }
    insertPasslogs(mac, pl);
  }

  /**
   * Returns the first method "12" record whose create_time equals the given record's; a null
   * create_time on the given record never matches.
   */
  private static QDPassRecordEntity findUploadRecord(QDPassRecordEntity c, List<QDPassRecordEntity> records) {
    for (QDPassRecordEntity r : records) {
      if ("12".equals(r.passby_method) && (null != r.create_time) && r.create_time.equals(c.create_time)) {
        return r;
      }
    }
    return null;
  }

  private static void insertPasslogs(String mac, List<UserPasslog> passlogs) {
    Logger.log("QC202/UserPasslogManager", "insertUserPasslogs count == " + passlogs.size());
    // The size check runs before this batch is added. With 201 rows, the 100 oldest are deleted,
    // leaving 101, and the new rows are added after that, so the table can exceed 200 once the
    // insert is done.
    int count = DatabaseManager.getInstance().countTableRows("userpasslog");
    Logger.log("QC202/UserPasslogManager", "count == " + count);
    if (count > 200) {
      List<UserPasslog> oldRecords = loadOldestPasslogs();
      deletePasslogs(oldRecords);
    }
    //检查重复缓存记录，过滤掉已经缓存的记录
    List<UserPasslog> cachePasslogs = loadByDeviceMac(mac);
    // Walks backwards so removing index i does not shift the entries still to be visited; contains
    // relies on UserPasslog.equals to decide what is already cached.
    for (int i = passlogs.size() - 1; i >= 0; i--) {
      UserPasslog passlog = passlogs.get(i);
      if (cachePasslogs.contains(passlog)) {
        passlogs.remove(i);
      }
    }
    Logger.log("QC202/UserPasslogManager", "insertUserPasslogs count == " + passlogs.size());
    List<ContentValues> cvs = new ArrayList<ContentValues>();
    for (UserPasslog p : passlogs) {
      cvs.add(toContentValues(p));
    }
    DatabaseManager.getInstance().insertAll("userpasslog", cvs);
  }

  private static ContentValues toContentValues(UserPasslog p) {
    ContentValues p_cv = new ContentValues();
    // A non-positive id is left out, so such a row is written without an id column.
    if (p.getId() > 0) {
      p_cv.put("id", p.getId());
    }
    p_cv.put("status", p.getStatus());
    p_cv.put("recordindex", p.getIndex());
    p_cv.put("appuserid", p.getAppUserID());
    p_cv.put("roomid", p.getRoomID());
    p_cv.put("serverid", p.getServerID());
    p_cv.put("devicemac", p.getDeviceMac());
    p_cv.put("createtime", p.getCreateTime());
    p_cv.put("passmethod", p.getPassMethod());
    p_cv.put("passresultcode", p.getPass_result_code());
    return p_cv;
  }

  // 转义SQL字符串中的单引号
  private static String escapeSql(String value) {
    // Doubles each single quote so the value stays inside the quoted SQL literal, e.g. a'b becomes
    // a''b; null stays null.
    return value == null ? null : value.replace("'", "''");
  }

  private static List<UserPasslog> loadByDeviceMac(String mac) {
    ArrayList<UserPasslog> passlogs = new ArrayList<UserPasslog>();
    Cursor cursor = null;
    try {
      String sql = "select * from userpasslog where devicemac = '" + escapeSql(mac) + "'";

      // Any exception is printed and swallowed, so the caller gets whatever rows were read,
      // possibly none.
      cursor = DatabaseManager.getInstance().rawQuery(sql);

      fillFromCursor(passlogs, cursor);
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    return passlogs;
  }

  /**
   * 分页查询未上传的passlog
   */
  public static ArrayList<UserPasslog> loadNewPasslogs(String pagesize) {
    ArrayList<UserPasslog> passlogs = new ArrayList<UserPasslog>();
    Cursor cursor = null;
    try {
      String sql = "select * from userpasslog where status = 'new"
          + "' order by createtime desc  limit 0, " + pagesize;
      Logger.log("QC202/UserPasslogManager", "SQL == " + sql);
      cursor = DatabaseManager.getInstance().rawQuery(sql);

      fillFromCursor(passlogs, cursor);
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    return passlogs;
  }

  /**
   * 分页查询最早的passlog
   */
  private static ArrayList<UserPasslog> loadOldestPasslogs() {
    ArrayList<UserPasslog> passlogs = new ArrayList<UserPasslog>();
    Cursor cursor = null;
    try {
      String sql = "select * from userpasslog"
          + " order by createtime asc  limit 0, " + 100;
      cursor = DatabaseManager.getInstance().rawQuery(sql);
      fillFromCursor(passlogs, cursor);
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    return passlogs;
  }

  /**
   * 获取已上传的passlog最大的record_index
   */
  public static int getUploadedRecordIndex(String deviceMac) {
    Cursor cursor = null;
    String result = null;
    try {
      //sql
      String sql = "select recordindex from userpasslog where devicemac"
          + " = '" + escapeSql(deviceMac) + "' AND status = 'uploaded' order by "
          + "CAST(recordindex AS INTEGER) desc ";

      Logger.log("QC202/UserPasslogManager", " getUploadRecordIndexbyDeviceMac: " + sql);
      cursor = DatabaseManager.getInstance().rawQuery(sql);
      if (cursor != null && cursor.moveToFirst()) {
        // The break stops after the first row, which under this ordering holds the largest index.
        do {
          result = cursor.getString(cursor.getColumnIndex("recordindex"));
          break;
        } while (cursor.moveToNext());
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    // With no matching row the result is 0; parseInt runs outside the try, so a stored value that
    // is not an integer throws NumberFormatException to the caller.
    return (result != null ? Integer.parseInt(result) : 0);
  }

  /**
   * 获取已缓存的passlog最大的record_index
   */
  public static int getCacheRecordIndex(String deviceMac) {
    // Unlike getUploadedRecordIndex, the query has no status filter, so the result is the largest
    // index among all cached rows for the device, uploaded or not.
    Cursor cursor = null;
    String result = null;
    try {
      //sql
      String sql = "select recordindex from userpasslog where devicemac"
          + " = '" + escapeSql(deviceMac) + "' order by CAST(recordindex AS INTEGER) desc ";

      Logger.log("QC202/UserPasslogManager", " getCacheRecordIndexbyDeviceMac: " + sql);
      cursor = DatabaseManager.getInstance().rawQuery(sql);
      if (cursor != null && cursor.moveToFirst()) {
        do {
          result = cursor.getString(cursor.getColumnIndex("recordindex"));
          break;
        } while (cursor.moveToNext());
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    return (result != null ? Integer.parseInt(result) : 0);
  }

  private static void fillFromCursor(ArrayList<UserPasslog> passlogs, Cursor cursor) {
    UserPasslog passlog;
    // rawQuery returns a cursor positioned before the first row, so moveToNext alone visits every
    // row.
    if (cursor != null && cursor.getCount() > 0) {
      while (cursor.moveToNext()) {
        // The try sits inside the loop, so a row whose column read fails is skipped and later rows
        // are still added.
        try {
          passlog = new UserPasslog();
          passlog.id = cursor.getLong(cursor.getColumnIndex("id"));
          passlog.status = cursor.getString(cursor.getColumnIndex("status"));
          passlog.index = cursor.getString(cursor.getColumnIndex("recordindex"));
          passlog.app_user_id = cursor.getString(cursor.getColumnIndex("appuserid"));
          passlog.room_id = cursor.getString(cursor.getColumnIndex("roomid"));
          passlog.server_id = cursor.getString(cursor.getColumnIndex("serverid"));
          passlog.device_mac = cursor.getString(cursor.getColumnIndex("devicemac"));
          passlog.create_time = cursor.getString(cursor.getColumnIndex("createtime"));
          passlog.pass_method = cursor.getString(cursor.getColumnIndex("passmethod"));
          passlog.pass_result_code = cursor.getInt(cursor.getColumnIndex("passresultcode"));
          passlogs.add(passlog);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
  }

  /**
   * 批量替换
   */
  public static void replacePasslogs(List<UserPasslog> passlogs) {
    // A null or empty list does nothing; otherwise each passlog is converted as for insert,
    // keeping its id when positive, and all are handed to updateAll in one call.
    if (null == passlogs || passlogs.isEmpty()) {
      return;
    }
    List<ContentValues> cvs = new ArrayList<ContentValues>(passlogs.size());
    for (UserPasslog p : passlogs) {
      cvs.add(toContentValues(p));
    }
    DatabaseManager.getInstance().updateAll("userpasslog", cvs);
  }

  /**
   * 批量删除
   */
  private static boolean deletePasslogs(List<UserPasslog> passlogs) {
    // Returns false without any database call on null or empty input; otherwise returns the result
    // of deleteIds for the ids as strings.
    if (null == passlogs || passlogs.isEmpty()) {
      return false;
    }
    List<String> ids = new ArrayList<String>(passlogs.size());
    for (UserPasslog p : passlogs) {
      ids.add(String.valueOf(p.getId()));
    }
    return DatabaseManager.getInstance().deleteIds(ids, "userpasslog");
  }
}
