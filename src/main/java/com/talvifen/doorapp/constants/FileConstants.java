/*
 * Defines file service parameters: a 50 KB size used for breakpoint-resumed transfer, the result
 * codes the service returns, markers for files being downloaded, and flags naming a file
 * operation. Result codes and operation flags are strings such as "0" or "404", so any comparison
 * against them has to be a string comparison, not an integer one.
 */
package com.talvifen.doorapp.constants;

/**
 * 此类主要用于存放文件服务相关的参数
 * 
 * */
public class FileConstants {

	/** 断点续传文件大小限制，50K */
	public static final int BREAKPOINT_FILESIZE = 1024 * 50;

	/** 文件服务返回值：404(文件未找到) */
	public static final String FILE_NOT_FOUND = "404";

	/*************************************** 上传文件服务 ********************************************/
	/** 文件服务返回值：0(上传成功) */
	public static final String UPLOAD_SUCCESS = "0";
	/** 文件服务返回值：1(上传参数错误) */
	public static final String UPLOAD_PARAMETER_ERROR = "1";
	/** 文件服务返回值：2(上传文件id错误) */
	public static final String UPLOAD_FILEID_ERROR = "2";
	/** 文件服务返回值：3(上传fileid文件不存在) */
	public static final String UPLOAD_FILEID_UNEXIST = "3";
	/** 文件服务返回值：4(上传文件不完整) */
	public static final String UPLOAD_FILE_UN = "4";
	/** 文件服务返回值：5(上传其它失败) */
	public static final String UPLOAD_OTHER_ERROR = "5";
	/*************************************** 上传文件服务 ********************************************/

	/** 正在下载的文件 */
	public static final String LOCK_ = "lock_";
	/**
	 * Each marker comes in two forms: a prefix form with a trailing underscore and a suffix form
	 * with a leading underscore.
	 */
	public static final String _LOCK = "_lock";
	public static final String UNLOCK_ = "unlock_";
	public static final String _UNLOCK = "_unlock";

	/************************************* 公共文件操作标志 ******************************************/
	/** 文件下载标识 */
	public static final String TYPE_ATTACHMENT_DOWNLOAD = "0";
	/** 文件上传标识 */
	public static final String TYPE_ATTACHMENT_UPLOAD = "1";
	/** 获取文件下载链接 */
	public static final String TYPE_ATTACHMENT_GET_URL = "2";
	/** 获取文件上传文件的startSize */
	public static final String TYPE_ATTACHMENT_GET_START_SIZE = "3";
	/************************************* 公共文件操作标志 ******************************************/

	public static final String UNLOCK_RESULT = "UNLOCK RESULT";
}
