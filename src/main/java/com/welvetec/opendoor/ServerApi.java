/*
 * Contract for server calls. Each request takes its input and reports its outcome through the
 * given ResponseHandler's onSuccess or onFailure, and setHost chooses the server the requests go
 * to.
 */
package com.welvetec.opendoor;

import java.util.Map;

public interface ServerApi {

	void setHost(BaseRequest.Host host);

	void requestPassLogUpload(String passLogJson, ResponseHandler handler);

	void requestUserInfo(String appUserId, ResponseHandler handler);

	void requestDeviceInfo(String appUserId, ResponseHandler handler);

	void requestCardInfo(String appUserId, ResponseHandler handler);

	void requestLogUpload(String cardLogJson, ResponseHandler handler);

	void requestFirmwareVersion(String appUserId, ResponseHandler handler);

	void postRequest(String url, Map<String, String> params, ResponseHandler handler);

	void postDeviceRecord(String mac, String version, ResponseHandler handler);
}
