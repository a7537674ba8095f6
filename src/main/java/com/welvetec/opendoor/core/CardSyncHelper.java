package com.welvetec.opendoor.core;

import com.welvetec.qdaccess.QDRFCardItem;
import com.welvetec.sqldatabase.CardRecord;
import com.welvetec.sqldatabase.OpendoorRFCardLog;
import com.welvetec.sqldatabase.OpendoorRFCardLogManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Records that a lock took these cards (one OpendoorRFCardLog each, not yet uploaded), so they are
 * not sent to that lock again and their state goes to the server with the next log upload.
 */
public final class CardSyncHelper {

    /**
     * cards must not be null; every entry gets its own log row, duplicates included.
     */
    public static void syncCards(String outerAppUserId, String mac, List<QDRFCardItem> cards) {
        List<OpendoorRFCardLog> logs = new ArrayList<>();
        // Seconds since the epoch, one value shared by every row of this call.
        long now = System.currentTimeMillis() / 1000;
        for (QDRFCardItem card : cards) {
            OpendoorRFCardLog log = new OpendoorRFCardLog();
            log.setApp_user_id(outerAppUserId);
            log.setMac(mac);
            log.setCard_no(card.getCardNo());
            log.setCard_timestamp(card.getCardTimestamp());
            log.setCard_state(CardRecord.CardState.parseState(card.getCardState()));
            // 0 marks the row as not yet uploaded.
            log.setIsUpload(0);
            log.setCreate_time(now);
            logs.add(log);
        }
        OpendoorRFCardLogManager.getInstance().insertLogs(logs);
    }
}
