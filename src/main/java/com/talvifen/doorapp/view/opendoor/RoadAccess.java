package com.talvifen.doorapp.view.opendoor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One of the member's buildings (data.authBuildings of ownerAuthInfo/findBuildLocation): the
 * house, its address and contact, the owner id, whether it is authenticated ("authType" "1") and
 * whether it is the default one ("isDefault" "1").
 */
public class RoadAccess {

    private String houseId;
    private String ownerId;
    private String address;
    private String contactName;
    /**
     * Both flags stay false until a parse finds their key.
     */
    private boolean authType;
    private boolean isDefault;

    public String getHouseId() {
        return houseId;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public String getAddress() {
        return address;
    }

    public String getContactName() {
        return contactName;
    }

    public boolean isAuthType() {
        return authType;
    }

    public boolean isDefault() {
        return isDefault;
    }

    /**
     * Reads "houseId", "ownerId", "address", "contactName", "authType" and "isDefault"; missing
     * keys leave their fields as they were, and a parse error is only printed.
     */
    public void initWithJson(String jsonString) {
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            if (jsonObject.has("houseId")) {
                houseId = jsonObject.optString("houseId");
            }
            if (jsonObject.has("ownerId")) {
                ownerId = jsonObject.optString("ownerId");
            }
            if (jsonObject.has("address")) {
                address = jsonObject.optString("address");
            }
            if (jsonObject.has("contactName")) {
                contactName = jsonObject.optString("contactName");
            }
            if (jsonObject.has("authType")) {
                // Only the text "1" counts as true, and a number 1 reads as "1". Values such as
                // "true", "2" or empty give false.
                authType = "1".equals(jsonObject.optString("authType"));
            }
            if (jsonObject.has("isDefault")) {
                // Uses the same "1" rule as authType.
                isDefault = "1".equals(jsonObject.optString("isDefault"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
