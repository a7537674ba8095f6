/*
 * Mutable holder for a request failure that pairs an integer code with an optional message and
 * result object; the no-argument constructor leaves the code at 0.
 */
package com.talvifen.doorapp.http;

/**
 * 请求错误：-1 本地参数错误，-2 请求失败，-4 业务状态不为200（result 为返回的对象），-100 token失效，其他为http状态码
 */
public class EbeiErrorCode {

	private int errorCode;
	private String errorMsg;
	/**
	 * Only setResult fills this field; none of the constructors set it.
	 */
	private Object result;

	public EbeiErrorCode() {
	}

	public EbeiErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public EbeiErrorCode(int errorCode, String errorMsg) {
		this.errorCode = errorCode;
		this.errorMsg = errorMsg;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}

	public Object getResult() {
		return result;
	}

	public void setResult(Object result) {
		this.result = result;
	}
}
