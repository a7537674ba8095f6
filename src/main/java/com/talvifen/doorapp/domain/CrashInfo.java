/*
 * Holds one crash record, an int id plus time and content as strings, mapped to crash_info through
 * Column annotations on the getters; the id getter carries Id rather than PrimaryKey.
 */
package com.talvifen.doorapp.domain;

import com.talvifen.doorapp.db.annotation.Column;
import com.talvifen.doorapp.db.annotation.Id;
import com.talvifen.doorapp.db.annotation.Table;

/**
 * 崩溃记录
 */
@Table(name = "crash_info")
public class CrashInfo {

	private int id;
	private String crashTime;
	private String content;

	@Id
	@Column(name = "id")
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	@Column(name = "crashTime")
	public String getCrashTime() {
		return crashTime;
	}

	public void setCrashTime(String crashTime) {
		this.crashTime = crashTime;
	}

	@Column(name = "content")
	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
