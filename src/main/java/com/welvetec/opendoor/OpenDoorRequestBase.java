/*
 * Abstract base holding the shared data of a door-open request: target device MAC, user, card
 * list, chunked card data, a verification flag, the retry count (5 by default) and the result
 * callback.
 */
package com.welvetec.opendoor;

import com.welvetec.opendoor.bean.PacketChunker;
import com.welvetec.qdaccess.QDRFCardItem;

import java.util.List;

/**
 * 开门请求
 * 
 */
public abstract class OpenDoorRequestBase {

	public static String defaultPassType = "1";

	/**
	 * 开门设备的Mac地址
	 */
	protected String deviceMac;

	protected String userId;

	/**
	 * 卡ID列表
	 */
	protected List<QDRFCardItem> cardList;

	protected PacketChunker cardInfo;

	protected boolean verifyEnabled = true;

	/**
	 * 重试次数
	 */
	protected int retryCount = 5;

	protected IOpenDoorCallback callback;
}
