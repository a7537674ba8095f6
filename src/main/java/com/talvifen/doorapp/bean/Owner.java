/*
 * Holds one owner's record as eight string properties with plain getters and setters, and
 * implements Serializable so a whole record can be passed through Java serialization, for example
 * between Android components.
 */
package com.talvifen.doorapp.bean;

import java.io.Serializable;

public class Owner implements Serializable {

	/**
	 * Every field stays null until its setter runs, and no setter checks, trims or converts its
	 * value, so the sex, card type and ID card number are kept exactly as given.
	 */
	private String ownerinfoId;

	private String ownerName;

	private String ownerPhone;

	private String ownerAddress;

	private String ownerSex;

	private String ownerCardType;

	private String ownerIdcard;
	// 客户ID
	private String customerGuid;

	public String getOwnerinfoId() {
		return ownerinfoId;
	}

	public void setOwnerinfoId(String ownerinfoId) {
		this.ownerinfoId = ownerinfoId;
	}

	public String getOwnerName() {
		return ownerName;
	}

	public void setOwnerName(String ownerName) {
		this.ownerName = ownerName;
	}

	public String getOwnerPhone() {
		return ownerPhone;
	}

	public void setOwnerPhone(String ownerPhone) {
		this.ownerPhone = ownerPhone;
	}

	public String getOwnerAddress() {
		return ownerAddress;
	}

	public void setOwnerAddress(String ownerAddress) {
		this.ownerAddress = ownerAddress;
	}

	public String getOwnerSex() {
		return ownerSex;
	}

	public void setOwnerSex(String ownerSex) {
		this.ownerSex = ownerSex;
	}

	public String getOwnerCardType() {
		return ownerCardType;
	}

	public void setOwnerCardType(String ownerCardType) {
		this.ownerCardType = ownerCardType;
	}

	public String getOwnerIdcard() {
		return ownerIdcard;
	}

	public void setOwnerIdcard(String ownerIdcard) {
		this.ownerIdcard = ownerIdcard;
	}

	public String getCustomerGuid() {
		return customerGuid;
	}

	public void setCustomerGuid(String customerGuid) {
		this.customerGuid = customerGuid;
	}

}
