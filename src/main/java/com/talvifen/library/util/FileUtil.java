/*
 * Static file helpers built on java.io and Android: recursive delete and size, an existence check,
 * reading a whole stream, copying an asset, file or content Uri to a path, and Base64 conversion.
 * readInputStream and copy close the streams passed to them. saveAssetFile and copyFile catch
 * IOException and return false, while the other methods let exceptions through.
 */
package com.talvifen.library.util;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 文件工具
 */
public class FileUtil {

    /** 删除文件或目录（递归），路径为空或不存在时返回 false */
    public static boolean deleteFile(String path) {
        if (StringUtil.isStringNullOrEmpty(path)) {
            return false;
        }
        return deleteFile(new File(path));
    }

    public static boolean deleteFile(File file) {
        if (file == null || !file.exists()) {
            return false;
        }
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    // Children go first because a directory can be deleted only once it is empty.
                    // Only the result of the top-level delete is returned.
                    deleteFile(child);
                }
            }
        }
        return file.delete();
    }

    public static boolean fileExist(String path) {
        return !StringUtil.isStringNullOrEmpty(path) && new File(path).exists();
    }

    /** 读到流结束并关闭 */
    public static byte[] readInputStream(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int len;
            // Reads in 8 KB chunks until read returns -1 at the end of the stream.
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return out.toByteArray();
        } finally {
            // Closed even when reading fails.
            in.close();
        }
    }

    /** 路径或 url 的最后一段（去掉参数） */
    public static String getFileName(String path) {
        if (path == null) {
            return "";
        }
        int query = path.indexOf('?');
        if (query >= 0) {
            path = path.substring(0, query);
        }
        // With no slash the index is -1, so the whole string is kept: "a/b/c.jpg?x=1" gives
        // "c.jpg", and "c.jpg" stays "c.jpg".
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** 文件或目录的总大小 */
    public static long getFileSize(String path) {
        if (StringUtil.isStringNullOrEmpty(path)) {
            return 0;
        }
        return getFileSize(new File(path));
    }

    private static long getFileSize(File file) {
        if (!file.exists()) {
            return 0;
        }
        if (!file.isDirectory()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                // listFiles can return null, for example on an I/O error, and such a directory
                // then adds 0.
                size += getFileSize(child);
            }
        }
        return size;
    }

    /** 把 assets 下的文件复制到 destPath */
    public static boolean saveAssetFile(Context context, String assetPath, String destPath) {
        try {
            return copy(context.getAssets().open(assetPath), destPath);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean copyFile(String srcPath, String destPath) {
        try {
            return copy(new FileInputStream(srcPath), destPath);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    private static boolean copy(InputStream in, String destPath) throws IOException {
        File dest = new File(destPath);
        if (dest.getParentFile() != null) {
            // Missing parent directories are created, and an existing file at destPath is
            // overwritten.
            dest.getParentFile().mkdirs();
        }
        OutputStream out = new FileOutputStream(dest);
        try {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            // This either returns true or throws; it never returns false.
            return true;
        } finally {
            in.close();
            out.close();
        }
    }

    /** Base64 文本（可带 data:image/...;base64, 前缀）转为流 */
    public static InputStream convertStringToStream(String data) {
        if (data == null) {
            data = "";
        }
        // Everything up to and including "base64," is dropped, so a data URL prefix is removed
        // before decoding.
        int comma = data.indexOf("base64,");
        if (comma >= 0) {
            data = data.substring(comma + "base64,".length());
        }
        return new ByteArrayInputStream(Base64.decode(data, Base64.DEFAULT));
    }

    /** 文件内容的 Base64 */
    public static String encodeBase64File(String path) throws Exception {
        // NO_WRAP gives a single line with no line breaks.
        return Base64.encodeToString(readInputStream(new FileInputStream(path)), Base64.NO_WRAP);
    }

    /** content:// 或 file:// 的 Uri 转为可读的文件路径，content 复制到缓存目录 */
    public static String getPathByUrl(Context context, Uri uri) throws Exception {
        if (uri == null) {
            return null;
        }
        // A file Uri, or one with no scheme, is read directly from its path.
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()) || uri.getScheme() == null) {
            return uri.getPath();
        }
        String name = getFileName(uri.getLastPathSegment());
        // Other schemes are copied into the cache directory under a name prefixed with the current
        // time. A null last path segment gives an empty name part.
        File dest = new File(context.getCacheDir(), "uri_" + System.currentTimeMillis() + "_" + name);
        InputStream in = context.getContentResolver().openInputStream(uri);
        if (in == null || !copy(in, dest.getAbsolutePath())) {
            return null;
        }
        return dest.getAbsolutePath();
    }
}
