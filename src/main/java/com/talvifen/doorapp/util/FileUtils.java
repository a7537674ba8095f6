/*
 * Small static file helpers: existence checks, creating directories and files along with their
 * parents, recursive folder copying and size formatting. Failures are reported as false, and an
 * IOException is printed rather than thrown.
 */
package com.talvifen.doorapp.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * 文件相关工具
 */
public class FileUtils {

    public static boolean isFileExists(File file) {
        return file != null && file.exists();
    }

    /**
     * 目录存在或创建成功时返回 true
     */
    public static boolean createOrExistsDir(String dirPath) {
        return createOrExistsDir(dirPath == null ? null : new File(dirPath));
    }

    public static boolean createOrExistsDir(File file) {
        // An existing path counts only if it is a directory, so a regular file at that path
        // returns false. Otherwise mkdirs creates the directory together with any missing parents.
        return file != null && (file.exists() ? file.isDirectory() : file.mkdirs());
    }

    /**
     * 文件存在或创建成功时返回 true
     */
    public static boolean createOrExistsFile(File file) {
        if (file == null) return false;
        if (file.exists()) return file.isFile();
        // Parent directories are made first because createNewFile does not create them.
        if (!createOrExistsDir(file.getParentFile())) return false;
        try {
            return file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 复制目录及其内容
     */
    public static boolean copyFolder(String srcPath, String destPath) {
        File src = new File(srcPath);
        File dest = new File(destPath);
        // Returns false if the source is not a directory or the destination cannot be made.
        // Copying stops at the first failure, and files already copied stay in place.
        if (!src.isDirectory() || !createOrExistsDir(dest)) return false;
        File[] files = src.listFiles();
        // listFiles returns null when the directory cannot be read, and that case is treated as an
        // empty folder.
        if (files == null) return true;
        for (File file : files) {
            File target = new File(dest, file.getName());
            if (file.isDirectory()) {
                if (!copyFolder(file.getPath(), target.getPath())) return false;
            } else if (!copyFile(file, target)) {
                return false;
            }
        }
        return true;
    }

    private static boolean copyFile(File src, File dest) {
        // Both streams close through try-with-resources, and an existing destination file is
        // overwritten.
        try (InputStream is = new FileInputStream(src); OutputStream os = new FileOutputStream(dest)) {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = is.read(buffer)) != -1) {
                os.write(buffer, 0, len);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 文件大小的可读形式，如 1.50MB
     */
    public static String formatFileLen(long len) {
        // Units step by 1024 and print two decimals with the default locale's decimal mark. For
        // example, 1572864 bytes is 1572864 / 1048576 = "1.50MB", and 1023 stays "1023B".
        if (len < 1024) {
            return len + "B";
        } else if (len < 1024 * 1024) {
            return String.format(Locale.getDefault(), "%.2fKB", len / 1024.0);
        } else if (len < 1024L * 1024 * 1024) {
            return String.format(Locale.getDefault(), "%.2fMB", len / (1024.0 * 1024));
        }
        return String.format(Locale.getDefault(), "%.2fGB", len / (1024.0 * 1024 * 1024));
    }
}
