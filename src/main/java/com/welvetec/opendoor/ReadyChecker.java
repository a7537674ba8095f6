package com.welvetec.opendoor;

/**
 * 是否就绪
 * 
 */
public interface ReadyChecker {

	/**
	 * 是否就绪
	 */
	boolean isReady();
}
