/*
 * Callback run on registered listeners just before the user database switches.
 */
package com.talvifen.doorapp.db;

public interface DBChangeInterface {
	public void DBChange();
}
