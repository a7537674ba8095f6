/*
 * Builds a request signature by joining the parameters in key order and hashing that text with
 * MD5.
 */
package com.talvifen.doorapp.http;

import java.security.MessageDigest;
import java.util.Map;
import java.util.TreeMap;

/**
 * 请求签名
 */
public class EncryptUtils {

	/**
	 * 参数按名称排序拼成 key=value&key=value，取 MD5（大写十六进制）
	 */
	public static String encodeMD5Sign(String charset, Map<String, String> params) {
		StringBuilder builder = new StringBuilder();
		// Copying into a TreeMap sorts by key, so {b=2, a=1} becomes "a=1&b=2"; a null value is
		// written as "key=".
		for (Map.Entry<String, String> entry : new TreeMap<>(params).entrySet()) {
			if (builder.length() > 0) {
				builder.append("&");
			}
			builder.append(entry.getKey()).append("=").append(entry.getValue() == null ? "" : entry.getValue());
		}
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(builder.toString().getBytes(charset));
			StringBuilder sign = new StringBuilder();
			for (byte b : digest) {
				// Masking with 0xff keeps each byte non-negative, so 0x0A prints as "0A" and the
				// 16-byte digest gives 32 characters.
				sign.append(String.format("%02X", b & 0xff));
			}
			return sign.toString();
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}
}
