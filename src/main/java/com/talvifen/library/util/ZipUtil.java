/*
 * Extracts a zip archive with zip4j after checking that no entry name resolves outside the target
 * directory, then optionally deletes the archive.
 */
package com.talvifen.library.util;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.FileHeader;

import java.io.File;
import java.util.List;

/**
 * 解压工具（zip4j）
 */
public class ZipUtil {

    /**
     * 解压 zipPath 到 destDir，覆盖已有文件
     *
     * @param isDeleteZip 解压后是否删除压缩包
     */
    public static void unzip(String zipPath, String destDir, boolean isDeleteZip) throws Exception {
        ZipFile zipFile = new ZipFile(zipPath);
        if (!zipFile.isValidZipFile()) {
            throw new Exception("invalid zip file: " + zipPath);
        }
        File dest = new File(destDir);
        // The trailing separator stops a sibling such as /data/out2 from matching the prefix
        // /data/out.
        String destCanonical = dest.getCanonicalPath() + File.separator;
        List<?> headers = zipFile.getFileHeaders();
        for (Object header : headers) {
            String name = ((FileHeader) header).getFileName();
            // Canonical paths resolve .. and links, so an entry "../x" lands outside the target
            // and aborts the call before anything is written.
            if (!new File(dest, name).getCanonicalPath().startsWith(destCanonical)
                    && !new File(dest, name).getCanonicalPath().equals(dest.getCanonicalPath())) {
                throw new Exception("zip entry outside target: " + name);
            }
        }
        dest.mkdirs();
        zipFile.extractAll(destDir);
        if (isDeleteZip) {
            new File(zipPath).delete();
        }
    }
}
