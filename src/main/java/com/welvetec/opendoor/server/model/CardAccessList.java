/*
 * Server reply listing a user's cards in two groups, which getAllCards merges into one list of
 * CardRecord ready for local storage.
 */
package com.welvetec.opendoor.server.model;

import com.welvetec.sqldatabase.CardRecord;

import java.util.ArrayList;
import java.util.List;

public class CardAccessList extends BaseResponse {
    
    /**
     * Blocked and allowed cards as parsed from the reply; either may be null, which getAllCards
     * skips.
     */
    private List<CardRecord> black_list;
    private List<CardRecord> white_list;

    public List<CardRecord> getBlack_list() {
        return black_list;
    }
    public void setBlack_list(List<CardRecord> black_list) {
        this.black_list = black_list;
    }
    public List<CardRecord> getWhite_list() {
        return white_list;
    }
    public void setWhite_list(List<CardRecord> white_list) {
        this.white_list = white_list;
    }

    /**
     * 获取所有的卡信息
     * @return
     */
    public List<CardRecord> getAllCards(String app_user_id) {
        // Mutates the parsed records in place, setting the given user id, with CANCELED for black
        // list entries and ACTIVIATED for white list ones. For example, 2 black and 3 white give 5
        // records, the first 2 CANCELED. When both lists are null, it returns an empty list.
        List<CardRecord> cards = new ArrayList<CardRecord>();
        if (this.black_list != null) {
            for (CardRecord record: this.black_list) {
                record.setApp_user_id(app_user_id);
                record.setCard_state(CardRecord.CardState.CANCELED);
            }
            cards.addAll(this.black_list);
        }
        if (this.white_list != null) {
            for (CardRecord record: this.white_list) {
                record.setApp_user_id(app_user_id);
                record.setCard_state(CardRecord.CardState.ACTIVIATED);
            }
            cards.addAll(this.white_list);
        }
        
        return cards;
    }
}
