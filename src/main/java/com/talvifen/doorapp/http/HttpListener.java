/*
 * Base callback for one request: subclasses must supply onSuccess and onError, while onStart and
 * onDoInBackground default to doing nothing.
 */
package com.talvifen.doorapp.http;

/**
 * 请求回调；onStart、onSuccess、onError 在主线程，onDoInBackground 在请求线程
 */
public abstract class HttpListener<T> {

	public void onStart() {
	}

	public abstract void onSuccess(T t);

	public abstract void onError(EbeiErrorCode errorCode);

	/**
	 * 在请求线程中处理返回结果
	 */
	public void onDoInBackground(T t) {
	}
}
