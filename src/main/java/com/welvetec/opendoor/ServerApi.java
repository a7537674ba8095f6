package com.welvetec.opendoor;

import java.util.Map;

/**
 * Server calls keyed by the app-side user id. Results come back through the handler rather than as
 * return values.
 */
public interface ServerApi {

	void setHost(BaseRequest.Host host);

	void requestOpenDoorList(String appUserId, ResponseHandler handler);

	void requestUserInfo(String appUserId, ResponseHandler handler);

	void requestDeviceInfo(String appUserId, ResponseHandler handler);

	void requestCardInfo(String appUserId, ResponseHandler handler);

	void requestLogUpload(String appUserId, ResponseHandler handler);

	void requestAppConfig(String appUserId, ResponseHandler handler);

	/**
	 * Generic form post to any URL, used alongside the typed requests.
	 */
	void postRequest(String url, Map<String, String> params, ResponseHandler handler);

	void postDeviceRecord(String appUserId, String param, ResponseHandler handler);
}
