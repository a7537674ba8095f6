/*
 * Holds one card record for Gson mapping. The JSON key "enc_card_no" fills card_no and
 * "updated_time" fills card_timestamp. The state is held as the nested enum, which can be rebuilt
 * from an integer code.
 */
package com.welvetec.sqldatabase;

import com.google.gson.annotations.SerializedName;

public final class CardRecord {
    private Long id;
    private String app_user_id;
    @SerializedName("enc_card_no")
    private Long card_no;
    private CardState card_state;
    @SerializedName("updated_time")
    private Long card_timestamp;
    public enum CardState {
        DEFAULT,
        CANCELED,
        ACTIVIATED;

        /**
         * Maps an integer code to a constant by its ordinal: 0 gives DEFAULT, 1 gives CANCELED and
         * 2 gives ACTIVIATED. Any other code, such as 3 or -1, falls through the loop and returns
         * null. Reordering the constants changes which code maps to which state.
         */
        public static CardState parseState(int code) {
            for (CardState cardState : CardState.values()) {
                if (cardState.ordinal() == code) return cardState;
            }
            return null;
        }
    }


    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getApp_user_id() {
        return app_user_id;
    }

    public void setApp_user_id(String app_user_id) {
        this.app_user_id = app_user_id;
    }

    public Long getCard_no() {
        return card_no;
    }

    public void setCard_no(Long card_no) {
        this.card_no = card_no;
    }

    public CardState getCard_state() {
        return card_state;
    }

    public void setCard_state(CardState card_state) {
        this.card_state = card_state;
    }

    public Long getCard_timestamp() {
        return card_timestamp;
    }

    public void setCard_timestamp(Long card_timestamp) {
        this.card_timestamp = card_timestamp;
    }
}
