/*
 * Provides a shared DAO for EMessage rows on the current CommonDBHelper database, with both
 * queries filtered by messageType. DBChange() clears the cached instance so the next getInstance()
 * creates a DAO bound to the new helper.
 */
package com.talvifen.doorapp.domain.dao;

import android.content.ContentValues;

import com.talvifen.doorapp.db.CommonDBHelper;
import com.talvifen.doorapp.db.DBChangeInterface;
import com.talvifen.doorapp.db.dao.BaseDBDaoImpl;
import com.talvifen.doorapp.domain.EMessage;

import java.util.List;

/**
 * 推送消息表
 */
public class EMessageDao extends BaseDBDaoImpl<EMessage> implements DBChangeInterface {

	private static EMessageDao mMessageDao;

	public static synchronized EMessageDao getInstance() {
		if (mMessageDao == null) {
			mMessageDao = new EMessageDao();
		}
		return mMessageDao;
	}

	private EMessageDao() {
		super(CommonDBHelper.getDBHelper(), EMessage.class);
		CommonDBHelper.addToDaoManager(this);
	}

	@Override
	public void DBChange() {
		mMessageDao = null;
	}

	/**
	 * 将该类型的消息全部置为已读，返回修改的条数，失败为-1
	 */
	public long setMessageReadByType(String typeId) {
		ContentValues cv = new ContentValues();
		cv.put("readFlag", "1");
		// Only rows still at readFlag '0' match, so messages already read are not counted in the
		// returned number.
		return update(cv, "messageType = ? and readFlag = '0'", new String[]{typeId});
	}

	/**
	 * 分页查询该类型的消息，page 从1开始，新消息在前
	 */
	public List<EMessage> getMessageListWithPage(String typeId, int page, int pageSize) {
		// The limit string is offset,count. For page 3 with pageSize 20 it is (3 - 1) * 20 =
		// "40,20", which skips the 40 newest rows.
		return queryList(false, null, "messageType = ?", new String[]{typeId}, null, null, "time desc",
				(page - 1) * pageSize + "," + pageSize);
	}
}
