package com.talvifen.doorapp.http.model;

/**
 * 公司配置的返回（内容不使用）
 */
public class CompanyConfigBean {
}
