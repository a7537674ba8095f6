/*
 * Common server reply with getters only. The error field has no getter, and data and retData are
 * typed as Object, so callers cast or convert them.
 */
package com.talvifen.doorapp.http.model;

/**
 * 服务器返回的公共结构：status 为 "200" 时成功，失败时 message 为提示；错误返回带 error_description
 */
public class BaseModel {

	private String status;
	private String message;
	private Object data;
	private Object retData;
	private String error;
	private String error_description;

	public String getStatus() {
		return status;
	}

	public String getMessage() {
		return message;
	}

	public Object getData() {
		return data;
	}

	public Object getRetData() {
		return retData;
	}

	public String getError_description() {
		return error_description;
	}
}
