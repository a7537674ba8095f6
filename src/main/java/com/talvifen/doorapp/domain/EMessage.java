/*
 * Holds one message's fields for the message table, filled from JSON by initWithJson or through
 * the setters. It compares equal by messageId alone, so collections treat copies of the same
 * message as one.
 */
package com.talvifen.doorapp.domain;

import com.talvifen.doorapp.db.annotation.Column;
import com.talvifen.doorapp.db.annotation.PrimaryKey;
import com.talvifen.doorapp.db.annotation.Table;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * 推送消息，消息id为主键；messageType 为消息类型，"1" 表示打开本地H5应用 fromId 中的页面
 */
@Table(name = "message")
public class EMessage implements Serializable {

	private String messageId;
	private String messageType;
	private String fromId;
	private String fromName;
	private String content;
	private String time;
	private String invokeUrl;
	/** "0" 未读，"1" 已读 */
	private String readFlag;

	/**
	 * readFlag is not read from JSON, so a parsed message keeps its earlier readFlag, null for a
	 * new object, until setReadFlag. Parsing either sets all seven fields or, when the text is not
	 * a JSON object, logs and sets none. Missing keys become empty strings.
	 */
	public void initWithJson(String json) {
		try {
			JSONObject object = new JSONObject(json);
			messageId = object.optString("messageId");
			messageType = object.optString("messageType");
			fromId = object.optString("fromId");
			fromName = object.optString("fromName");
			content = object.optString("content");
			time = object.optString("time");
			invokeUrl = object.optString("invokeUrl");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@PrimaryKey
	@Column(name = "messageId")
	public String getMessageId() {
		return messageId;
	}

	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}

	@Column(name = "messageType")
	public String getMessageType() {
		return messageType;
	}

	public void setMessageType(String messageType) {
		this.messageType = messageType;
	}

	@Column(name = "fromId")
	public String getFromId() {
		return fromId;
	}

	public void setFromId(String fromId) {
		this.fromId = fromId;
	}

	@Column(name = "fromName")
	public String getFromName() {
		return fromName;
	}

	public void setFromName(String fromName) {
		this.fromName = fromName;
	}

	@Column(name = "content")
	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	@Column(name = "time")
	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	@Column(name = "invokeUrl")
	public String getInvokeUrl() {
		return invokeUrl;
	}

	public void setInvokeUrl(String invokeUrl) {
		this.invokeUrl = invokeUrl;
	}

	@Column(name = "readFlag")
	public String getReadFlag() {
		return readFlag;
	}

	public void setReadFlag(String readFlag) {
		this.readFlag = readFlag;
	}

	@Override
	public boolean equals(Object o) {
		// Two messages are equal only when this id is non-null and matches the other's; for
		// example, two objects with id m1 and different read flags are equal.
		return o instanceof EMessage && messageId != null && messageId.equals(((EMessage) o).messageId);
	}

	@Override
	public int hashCode() {
		// A null id hashes to 0; equal messages share an id, so their hashes match.
		return messageId == null ? 0 : messageId.hashCode();
	}
}
