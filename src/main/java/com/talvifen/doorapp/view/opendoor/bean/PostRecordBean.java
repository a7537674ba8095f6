package com.talvifen.doorapp.view.opendoor.bean;

/**
 * Request body for the owner's past visitors.
 */
public class PostRecordBean {

    /**
     * The only field of the body. It is null unless setOwnerId is called.
     */
    private String ownerId;

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }
}
