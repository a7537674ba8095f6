/*
 * Persists card-swipe logs in the OpendoorRFCardLog table through the shared DatabaseManager.
 * insertLogs writes new rows with their upload flag, getNotUploadedLogs reads up to ten pending
 * rows for one user, and updateLogs writes rows back with their id and a chosen upload flag. Every
 * public method is synchronized on the single instance, so these calls never run at the same time
 * as each other.
 */
package com.welvetec.sqldatabase;

import android.content.ContentValues;
import android.database.Cursor;

import com.welvetec.opendoor.Logger;

import java.util.ArrayList;
import java.util.List;

public final class OpendoorRFCardLogManager{
    private final static String TAG = "QC202/OpendoorRFCardManager";
    private Object lock = new Object();

    /**
     * Holder idiom: the instance is created the first time getInstance touches this class, and
     * class initialisation makes that creation thread-safe.
     */
    private static final class LogManagerHolder {
        static OpendoorRFCardLogManager instance=new OpendoorRFCardLogManager();
    }

    public static OpendoorRFCardLogManager getInstance() {
        return LogManagerHolder.instance;
    }

    /**
     * 表：OpendoorRFCardLog
     * 插入门卡刷卡记录
     */
    public synchronized void insertLogs(List<OpendoorRFCardLog> logs)
    {

        // logs must not be null, and an empty list does nothing. Each log also needs a card_state,
        // because its ordinal is read without a check.
        if(logs.size()>0)
        {
            Logger.log(TAG, "insertOpendoorRFCardLogs");
            List<ContentValues> list=new ArrayList<ContentValues>();
            for(OpendoorRFCardLog log:logs)
            {
                ContentValues v = new ContentValues();
                v.put("app_user_id", log.getApp_user_id());
                v.put("card_no", log.getCard_no());
                v.put("mac", log.getMac());
                v.put("card_timestamp", log.getCard_timestamp());
                v.put("card_state", log.getCard_state().ordinal());
                v.put("is_upload", log.getIsUpload());
                v.put("create_time", log.getCreate_time());
                list.add(v);
            }
            if(list.size()>0)
            {
                DatabaseManager.SingletonHolder.instance.insertAllOrReplace("OpendoorRFCardLog", list);
            }
        }
    }

    /**
     * isUpload has three cases: null keeps each log's own flag, TRUE writes 1 for every row and
     * FALSE writes 0. A null or empty list skips the database and reports true; otherwise the
     * result of updateAll is returned. Only id, app_user_id, card_no, mac and is_upload are sent.
     */
    public synchronized boolean updateLogs(List<OpendoorRFCardLog> logs,Boolean isUpload) {
        if(logs!=null && logs.size()>0) {
            List<ContentValues> list = new ArrayList<ContentValues>();
            for (OpendoorRFCardLog log : logs) {
                ContentValues v = new ContentValues();
                // Each row carries the log's id, which getNotUploadedLogs fills from the table.
                v.put("id", log.getId());
                v.put("app_user_id", log.getApp_user_id());
                v.put("card_no", log.getCard_no());
                v.put("mac", log.getMac());
                if(isUpload!=null)
                {
                    //由参数统一指定上报状态
                    v.put("is_upload", isUpload?1:0);
                }
                else
                {
                    //沿用记录自身的上报状态
                    v.put("is_upload", log.getIsUpload());
                }
                list.add(v);
            }
            return DatabaseManager.SingletonHolder.instance.updateAll("OpendoorRFCardLog", list);
        }
        else {
            return true;
        }
    }

    /**
     * 获取用户未上报服务器的刷卡记录：
     *   card_state不为DEFAULT，按create_time倒序，最多10条
     */
    public synchronized List<OpendoorRFCardLog> getNotUploadedLogs(String app_user_id) {
        List<OpendoorRFCardLog> cards=null;
        Cursor cursor = null;
        try{
            String upload=Integer.toString(0);//未上报
            String limit=Integer.toString(10);
            String canDeleteState=Integer.toString(CardRecord.CardState.DEFAULT.ordinal());
            String sql="SELECT * FROM OpendoorRFCardLog " +
                    "WHERE app_user_id = ? "+
                    " AND is_upload = ? "+
                    " AND card_state <> ? "+
                    " ORDER BY create_time DESC "+
                    " LIMIT ?";
            // All four values are bound as strings in the order of the ? marks: the user id, "0"
            // for not uploaded, the DEFAULT ordinal to exclude, and "10" for the LIMIT.
            cursor = DatabaseManager.SingletonHolder.instance.executeQuery(sql, new String[]{app_user_id, upload, canDeleteState,limit});
            // A null cursor leaves the result null, while a query with no rows gives an empty
            // list. An exception is logged, and whatever was built so far is returned, which can
            // be null or a partial list.
            if (cursor != null) {
                cards=new ArrayList<OpendoorRFCardLog>();
                while(cursor.moveToNext()){
                    OpendoorRFCardLog log=new OpendoorRFCardLog();
                    log.setId(cursor.getLong(cursor.getColumnIndex("id")));
                    log.setApp_user_id(cursor.getString(cursor.getColumnIndex("app_user_id")));
                    log.setMac(cursor.getString(cursor.getColumnIndex("mac")));
                    log.setCard_no(cursor.getLong(cursor.getColumnIndex("card_no")));
                    log.setIsUpload(cursor.getInt(cursor.getColumnIndex("is_upload")));
                    log.setCard_state(CardRecord.CardState.parseState(cursor.getInt(cursor.getColumnIndex("card_state"))));
                    log.setCreate_time(cursor.getLong(cursor.getColumnIndex("create_time")));
                    cards.add(log);
                }
            }
        } catch (Exception e) {
            Logger.logError(TAG, "getOpendoorRFCardLogsByState...Exception:", e);
        }
        finally{
            // The cursor is closed on every path, including after an exception.
            if(cursor!=null) {
                cursor.close();
            }
        }

        return cards;
    }


}
