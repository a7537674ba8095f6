package com.welvetec.opendoor.server.model;

/**
 * The data part of a door-SDK server reply; JsonUtils.JsonResult.isFlagged reads the public
 * flag ("Y" = success).
 */
public class BaseResponse {
    /**
     * isFlagged reads this field directly, so its name and access must stay.
     */
    public String flag;
}
