/*
 * Callback that ends either with a VersionInfo in onSuccess or with an EbeiErrorCode in onFailure.
 */
package com.talvifen.doorapp.view;

import com.talvifen.doorapp.bean.VersionInfo;
import com.talvifen.doorapp.http.EbeiErrorCode;

public interface OnLoadFinishListener {
	public void onSuccess(VersionInfo result);

	public void onFailure(EbeiErrorCode error);
}
