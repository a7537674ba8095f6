/*
 * Stores a batch of pass records for one device in SQLite and, only when the network is available,
 * asks the server layer to post the user's logs for the given user.
 */
package com.welvetec.statistics;

import com.welvetec.opendoor.AppContextHolder;
import com.welvetec.opendoor.Logger;
import com.welvetec.opendoor.json.NetworkUtil;
import com.welvetec.opendoor.server.ServiceFactory;
import com.welvetec.qdaccess.QDPassRecordEntity;
import com.welvetec.sqldatabase.UserPasslogManager;

import java.util.List;

public final class PassLogSaver {

    /**
     * 保存并上传开门日志
     * @param macAddress
     * @param opendoorUserId
     * @param recordEntityList
     */
    public static void saveAndUploadPassLog(final String macAddress, final String opendoorUserId, final List<QDPassRecordEntity> recordEntityList) {
        // Any exception from storing or posting is logged and swallowed, and the success line
        // below sits outside the try, so it is logged in both cases.
        try {
            // insert to sqlite
            UserPasslogManager.getInstance().insertPassRecords(macAddress, recordEntityList);

            // upload to server
            if (NetworkUtil.isNetworkAvailable(AppContextHolder.appContext)){
                ServiceFactory.getInstance().postUserLogToServer(AppContextHolder.appContext,opendoorUserId);
            }
        } catch (Exception e) {
            Logger.logError("QC202/BaseRequest", "saveAndUploadPassLog...Exception: ", e);
        }
        Logger.log("QC202/BaseRequest", " saveAndUploadPassLog success ");
    }


}
