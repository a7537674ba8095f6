package com.talvifen.doorapp.constants;

/**
 * 此类主要用于存放各个模块用于发送广播接收广播的action常量
 * 
 * */
public class ActionConstants {
	/** 该action通知程序app从后台切回前台 */
	public static final String APP_BACKGROUND_ACTION = "com.huihao.community.APP_BACKGROUND_ACTION";
	/** 该action通知主界面退出app */
	public static final String ACTION_EXIT_APP = "com.huihao.community.ACTION_EXIT_APP";
}
