/*
 * Hashes UTF-8 bytes with MD5, counting null as an empty string, and writes each digest byte as
 * two hex characters; any failure returns an empty string.
 */
package com.talvifen.library.util;

import java.nio.charset.Charset;
import java.security.MessageDigest;

/**
 * MD5 摘要，结果为 32 位大写十六进制
 */
public class MD5 {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    public String getMD5ofStr(String inbuf) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5")
                    .digest((inbuf == null ? "" : inbuf).getBytes(Charset.forName("UTF-8")));
            char[] out = new char[digest.length * 2];
            for (int i = 0; i < digest.length; i++) {
                // The mask drops sign extension: byte 0xFF shifts to -1, and -1 & 0x0f gives 15,
                // so 'F'.
                out[i * 2] = HEX[(digest[i] >> 4) & 0x0f];
                out[i * 2 + 1] = HEX[digest[i] & 0x0f];
            }
            return new String(out);
        } catch (Exception e) {
            return "";
        }
    }
}
