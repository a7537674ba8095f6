package com.welvetec.opendoor;

/**
 * 请求回调接口
 */
public interface ResponseHandler {

	/**
	 * 请求成功
	 */
	void onSuccess(int statusCode, byte[] responseBody);

	/**
	 * 请求失败
	 */
	void onFailure(int statusCode, Throwable error);
}
