/*
 * Callback with a single no-argument onFinished notification.
 */
package com.talvifen.doorapp.view;

public interface OnInitializeListener {
	public void onFinished();
}
