/*
 * Keeps the OpendoorRFCard table of a user's door cards and finds which of them a given device has
 * not yet logged. insertCards replaces the user's whole card set. getUnhandledCards compares each
 * card against OpendoorRFCardLog rows for one mac and returns the unmatched ones as QDRFCardItem
 * objects. The private delete runs inside insertCards under the same instance monitor.
 */
package com.welvetec.sqldatabase;

import android.content.ContentValues;
import android.database.Cursor;

import com.welvetec.opendoor.Logger;
import com.welvetec.qdaccess.QDRFCardItem;

import java.util.ArrayList;
import java.util.List;

public final class OpendoorRFCardManager{
    private final static String TAG = "QC202/OpendoorRFCardManager";
    private Object lock = new Object();

    private static final class CardManagerHolder {
        static OpendoorRFCardManager instance=new OpendoorRFCardManager();
    }

    public static OpendoorRFCardManager getInstance() {
        return CardManagerHolder.instance;
    }

    /**
     * 表：OpendoorRFCard
     * 插入门卡信息（先删除该用户已有的门卡）
     */
    public synchronized void insertCards(String app_user_id,List<CardRecord> cards)
    {
        // Deleting first makes the list the user's complete card set, so a call with null or an
        // empty list leaves the user with no cards.
        deleteCardsByAppUserId(app_user_id);
        if(cards!=null&&cards.size()>0)
        {
            Logger.log(TAG, "insertOpendoorRFCards");
            List<ContentValues> list=new ArrayList<>();
            for(CardRecord card:cards)
            {
                ContentValues v = new ContentValues();
                v.put("app_user_id", card.getApp_user_id());
                v.put("card_no", card.getCard_no());
                v.put("card_state", card.getCard_state().ordinal());
                v.put("card_timestamp", card.getCard_timestamp());
                list.add(v);
            }
            if(list.size()>0)
            {
                DatabaseManager.SingletonHolder.instance.insertAllOrReplace("OpendoorRFCard", list);
            }
        }
    }

    /**
     * 删除用户所有门卡
     */
    private synchronized boolean deleteCardsByAppUserId(String app_user_id) {
        Logger.log(TAG, "deleteOpendoorRFCardsByAppUserid...app_user_id:"+app_user_id);
        return DatabaseManager.SingletonHolder.instance.deleteWhere("OpendoorRFCard", "app_user_id=?", new String[]{app_user_id});
    }

    /**
     * 获取用户card_state不为DEFAULT，且在该mac下没有对应刷卡记录的门卡
     */
    public synchronized List<QDRFCardItem> getUnhandledCards(String app_user_id, String mac) {
        Logger.log(TAG, "getHaveNotHandledOpendoorRFCards");
        List<QDRFCardItem> cards=null;
        Cursor cursor = null;
        try{
            String canDeleteState=Integer.toString(CardRecord.CardState.DEFAULT.ordinal());
            // A card is returned only when no log row for this user and mac has the same card_no,
            // card_state and card_timestamp. For example, card 1001 in state 2 at timestamp T is
            // skipped if such a log exists. Once its state changes to 3 it is returned again,
            // because the old log no longer matches.
            String sql="select card_no,card_timestamp,card_state from OpendoorRFCard a "+
                    " where a.app_user_id =? "+
                    " and  a.card_state <> ? "+
                    " and ( select count(*) from OpendoorRFCardLog b "+
                    " where b.app_user_id =? "+
                    " and   b.mac =? "+
                    " and   b.card_no= a.card_no"+
                    " and   b.card_state= a.card_state"+
                    " and   b.card_timestamp= a.card_timestamp"+
                    " ) = 0;";
            // The user id is bound twice, once for the outer table and once for the subquery,
            // matching the order of the four ? marks.
            cursor = DatabaseManager.SingletonHolder.instance.executeQuery(sql, new String[]{app_user_id,canDeleteState,app_user_id,mac});
            // With no matching rows the method returns null rather than an empty list, as it also
            // does after an exception.
            if (cursor != null && cursor.getCount() > 0) {
                cards=new ArrayList<>(cursor.getCount());
                while(cursor.moveToNext()){
                    // Columns are read by position in the select order, and the state ordinal is
                    // narrowed to a byte.
                    cards.add(new QDRFCardItem(cursor.getLong(0), cursor.getLong(1), (byte)(cursor.getInt(2))));
                }
            }
        } catch (Exception e) {
            Logger.logError(TAG, "getHaveNotCanceledOpendoorRFCardIds...Exception:", e);
        }
        finally{
            if(cursor!=null) {
                cursor.close();
            }
        }
        return cards;
    }


}
