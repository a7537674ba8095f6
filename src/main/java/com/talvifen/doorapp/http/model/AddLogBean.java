package com.talvifen.doorapp.http.model;

/**
 * 启动日志的返回（内容不使用）
 */
public class AddLogBean {
}
