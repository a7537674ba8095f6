/*
 * Maps one door's MAC address to its blacklisted and whitelisted card numbers, with the JSON keys
 * bound through Gson annotations; equality and hashing use only the MAC, so two entries for the
 * same door with different lists are equal.
 */
package com.welvetec.opendoor.server.cardlist;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * 这个类代表,某个mac地址,对应的白名单和黑名单
 */
final public class MacCardList {
    /**
     * 这扇门的mac地址
     */
    @SerializedName("mac")
    private String mac;
    /**
     * 对应的黑名单卡号列表
     */
    @SerializedName("black_card_no_list")
    private List<Long> blackList;
    /**
     * 对应的白名单卡号列表
     */
    @SerializedName("white_card_no_list")
    private List<Long> whiteList;

    /**
     * Leaves every field null until a setter or Gson deserialization fills it.
     */
    public MacCardList() {
    }

    /**
     * Starts with empty, mutable lists so callers can add card numbers directly.
     */
    public MacCardList(String doorMac) {
	mac = doorMac;
	blackList = new ArrayList<Long>();
	whiteList = new ArrayList<Long>();
    }

    public final String getMac() {
	return mac;
    }

    public final void setMac(String mac) {
	this.mac = mac;
    }

    public final List<Long> getBlackList() {
	return blackList;
    }

    public final void setBlackList(List<Long> blackList) {
	this.blackList = blackList;
    }

    public final List<Long> getWhiteList() {
	return whiteList;
    }

    public final void setWhiteList(List<Long> whiteList) {
	this.whiteList = whiteList;
    }

    @Override
    public final int hashCode() {
	final int prime = 31;
	int result = 1;
	// A null MAC contributes 0, so it hashes to 31 * 1 + 0 = 31.
	result = prime * result + ((mac == null) ? 0 : mac.hashCode());
	return result;
    }

    @Override
    public final boolean equals(Object obj) {
	if (this == obj)
	    return true;
	if (obj == null)
	    return false;
	if (getClass() != obj.getClass())
	    return false;
	MacCardList other = (MacCardList) obj;
	if (mac == null) {
	    if (other.mac != null)
		return false;
	} else if (!mac.equals(other.mac))
	    return false;
	return true;
    }

}
