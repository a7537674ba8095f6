/*
 * Collects app-wide constants: keys for locally stored flags, a key for passing a screen title,
 * fixed build switches, the message push mode codes, a project type code and a page size.
 */
package com.talvifen.doorapp.constants;

/**
 * 此类主要用于存放应用程序的一些公共常量
 * 
 */
public class CommonConstants {

	/** 本地存储的当前程序是否在前台 */
	public static final String IS_APP_FOREGROUND = "isAPPForeground";
	/** 本地存储的当前APP在离线状态下登录 */
	public static final String IS_LOGIN_OFFLINE = "isLoginOffline";
	/** 本地存储的下次是否提示当前APP在离线状态下登录 */
	public static final String IS_LOGIN_OFFLINE_REMIND = "isLoginOfflineRemind";
	/** 界面中title文本内容传递 */
	public static final String TITLE_NAME = "TITLE_NAME";
	/** 程序版本标志 */
	public static final boolean IS_VERSION_DEV = false;
	/** 是否支持自动版本升级检测 */
	public static final boolean IS_SUPPORT_VERSION_UPDATE = true;
	/** 消息是否推送 */
	public static final boolean IS_MESSAGE_OPEN = true;
	/** 消息推送类型 */
	public static final int MESSAGE_PUSH_TYPE = 2;// 1轮询 2MQTT 3QQIM
	/**
	 * MESSAGE_PUSH_TYPE currently equals this MQTT code (both 2); no named constant exists for
	 * code 1.
	 */
	public static final int MESSAGE_PUSH_TYPE_MQTT = 2;
	public static final int MESSAGE_PUSH_TYPE_QQIM = 3;
	/** 项目类型 */
	public static final String PROJECT_TYPE = "146";

	public static final int PAGE_SIZE = 10;

}
