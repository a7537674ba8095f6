/*
 * Downloads a zip archive through a Retrofit service and saves it under a folder obtained from
 * CommonUtil.getFile. It then unpacks the archive there and moves the extracted folder to a fixed
 * or caller-named location. Each downloadFile call prepares the destination file on the calling
 * thread. The request, the write, the unzip and the folder move then run inside an RxJava
 * Observable on the io scheduler, with listener callbacks delivered on the Android main thread.
 * mFile is instance state set by each call and read later by its background job. Static helpers
 * cover string checks, closing streams and copying a stream into a file.
 */
package com.talvifen.doorapp.util;

import android.content.Context;
import android.util.Log;

import com.talvifen.doorapp.http.HttpService;
import com.talvifen.doorapp.http.service.HttpCommonServiceRx;
import com.talvifen.library.util.CommonUtil;
import com.talvifen.library.util.FileUtil;
import com.talvifen.library.util.ZipUtil;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.ResponseBody;

import retrofit2.Retrofit;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class DownloadUtils {
    private static final String TAG = "DownloadUtil";
    //512kb
    private static int sBufferSize = 524288;
    private File mFile;
    private Context mContext;
    private String mZipPath;
    /**
     * Service used for the request. The base-URL constructor leaves it null when given an empty
     * URL; downloadFile then returns without calling the listener.
     */
    protected HttpCommonServiceRx mApi;

    private Thread mThread;

    //创建DownloadUtil对象的时候，获取retrofit和mApi
    public DownloadUtils(Context context) {
        mContext = context;
        if (mApi == null) {
            HttpService instance = HttpService.getInstance();
            Retrofit retrofit = instance.getRxUpdateGsonRetrofit();
            mApi = retrofit.create(HttpCommonServiceRx.class);
        }
    }

    public DownloadUtils(Context context, String baseUrl) {
        mContext = context;
        if (mApi == null && isNotEmptyString(baseUrl)) {
            // Keeps the URL up to and including its last slash as the Retrofit base, e.g.
            // "a/b/c.zip" becomes "a/b/". With no slash, index is -1 and the base is an empty
            // string.
            int index = baseUrl.lastIndexOf("/");
            String substring = baseUrl.substring(0, index + 1);
            HttpService instance = HttpService.getInstance();
            Retrofit retrofit = instance.buildGsonRetrofit(substring);
            mApi = retrofit.create(HttpCommonServiceRx.class);
        }
    }

    /**
     * True for any non-null string of length one or more, so whitespace-only strings count as
     * non-empty.
     */
    public static boolean isNotEmptyString(String s) {
        return (s != null && s.length() > 0);
    }

    public static boolean isEmptyString(String s) {
        return !(s != null && s.length() > 0);
    }

    public static boolean isEmail(String email) {
        if (email == null || "".equals(email))
            return false;
        // Local part: alphanumeric runs, each optionally followed by one '-', '|' or '.'
        // character, ending in an alphanumeric. Domain: labels with optional hyphenated groups,
        // each ending in a dot, then two or more letters. The pattern is recompiled on every call.
        Pattern p = Pattern
                .compile("^([a-z0-9A-Z]+[-|\\.]?)+[a-z0-9A-Z]@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$");
        Matcher m = p.matcher(email);
        return m.matches();
    }

    /**
     * onFailure and onFinish can also fire synchronously on the caller's thread, before any
     * request starts, when downloadFile rejects its input early.
     */
    public interface DownloadListener {
        void onStart();

        /**
         * currentLength is the cumulative number of bytes written so far, not a percentage.
         */
        void onProgress(long currentLength);

        void onFinish(String localPath);

        void onFailure();
    }



    private void writeFile2Disk(ResponseBody response, File file, final DownloadListener listener) {
        writeFileFromIS(file, response.byteStream(), true);
    }





    /**
     * Closes each non-null argument in order. An IOException is logged and the loop continues, so
     * one failing close doesn't skip the rest; a null array is ignored.
     */
    public static void closeIO(Closeable... closeables) {
        if (closeables == null) return;
        for (Closeable closeable : closeables) {
            if (closeable != null) {
                try {
                    closeable.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 写入文件
     *
     * @param filePath 文件路径
     * @param is       输入流
     * @param append   是否追加在文件末
     * @return {@code true}: 写入成功<br>{@code false}: 写入失败
     */
    public static boolean writeFileFromIS(final File filePath,
                                          final InputStream is,
                                          final boolean append) {
        // Returns false without closing the stream when the file can't be created, so in that case
        // the caller still owns it.
        if (!FileUtils.createOrExistsFile(filePath) || is == null) return false;
        OutputStream os = null;
        try {
            // append=true writes after existing content; false truncates the file first.
            os = new BufferedOutputStream(new FileOutputStream(filePath, append));
            byte data[] = new byte[sBufferSize];
            int len;
            while ((len = is.read(data, 0, sBufferSize)) != -1) {
                os.write(data, 0, len);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            // Both streams are closed on every path, including success, so the caller must not
            // reuse the input stream.
            closeIO(is, os);
        }
    }



    private static void writeFileFromIS(final File destination,
                                        final InputStream responseStream,
                                        final long contentLength,
                                        final DownloadListener listener) {
    }

    /**
     * The archive is expected to contain a top-level 10041 entry. After extraction, that entry
     * replaces the huihaoowner folder beside the zip.
     */
    public void downloadFile(final String url, final DownloadListener downloadListener) {
        // An empty url fails synchronously on the calling thread, before onStart.
        if (isEmptyString(url)){
            downloadListener.onFailure();
            return;
        }
        String parentFile = CommonUtil.getFile(mContext, "huihaoowner");
        boolean exists = FileUtils.createOrExistsDir(parentFile);
        if (exists) {
            String fileName;
            int i = url.lastIndexOf('?');
            if (i != -1) {
                fileName = url.substring(i);
            }
            // mZipPath is set only when the directory exists or was created. Otherwise it keeps
            // the previous call's value, or null on first use, which the next check rejects.
            mZipPath = parentFile + File.separator + "huihaoowner" + ".zip";
        }
        if (isEmptyString(mZipPath)) {
            Log.e(TAG, "downloadVideo: 存储路径为空了");
            downloadListener.onFailure();
            return;
        }
        // Removes a zip left by an earlier run so the download writes into a fresh file.
        if(FileUtil.fileExist(mZipPath)){
            FileUtil.deleteFile(mZipPath);
        }
        mFile = new File(mZipPath);
        if (FileUtils.isFileExists(mFile)) {
            downloadListener.onFinish(mZipPath);
        } else {
            // Creates the empty target file up front; if that fails, the failure is reported
            // through onFailure.
            boolean fileReady = FileUtils.createOrExistsFile(mFile);
            if (!fileReady){
                downloadListener.onFailure();
                return;
            }
            if (mApi == null) {
                Log.e(TAG, "downloadVideo: 下载接口为空了");
                return;
            }
            // subscribeOn runs this function on an io thread, and observeOn moves each emission to
            // the main thread.
            Observable.create(new Observable.OnSubscribe<Long>() {
                @Override
                public void call(Subscriber<? super Long> subscriber) {
                    ResponseBody response = null;
                    try {
                        // Only the last path segment of url is sent, e.g. "a/b/pkg.zip" sends
                        // "pkg.zip", resolved against the service's base URL.
                        response = mApi.downloadFile(url.substring(url.lastIndexOf("/") + 1)).execute().body();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    InputStream is = response.byteStream();
                    long totalLength = response.contentLength();
                    InputStream responseStream = is;
                    byte[] buf = new byte[sBufferSize];
                    int len;
                    BufferedOutputStream fos = null;
                    try {
                        is = responseStream;
                        // Opening without append truncates mFile, so writing starts from byte
                        // zero.
                        fos = new BufferedOutputStream(new FileOutputStream(mFile));
                        long currentLength = 0;
                        long progress =0;
                        while ((len = is.read(buf,0,buf.length)) != -1) {
                            fos.write(buf, 0, len);
                            currentLength += len;
                            // Reports only after more than sBufferSize new bytes. With 524288, a
                            // first full read gives 524288 - 0, which is not greater, so a body of
                            // 524288 bytes or less emits no progress.
                            if (currentLength-progress > sBufferSize){
                                progress = currentLength;
                                subscriber.onNext(currentLength);
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        // onError ends the sequence. Returning skips the unzip, while the finally
                        // block still closes both streams.
                        subscriber.onError(e);
                        return;
                    } finally {
                        // Each close has its own try, so a failure closing the input still lets
                        // the output be flushed and closed.
                        try {
                            if (is != null)
                                is.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        try {
                            if (fos != null)
                                fos.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    String targetPath = CommonUtil.getFile(mContext, "huihaoowner");
                    // Deletes the previous huihaoowner folder so the copy below starts from an
                    // empty destination.
                    FileUtil.deleteFile(new File(CommonUtil.getFile(mContext, "huihaoowner") + File.separator + "huihaoowner"));
                    try {
                        ZipUtil.unzip(mZipPath, targetPath, false);
                    } catch (Exception e) {
                        e.printStackTrace();
                        subscriber.onError(e);
                    }
                    // Success is judged by whether extraction produced a 10041 entry in
                    // targetPath. Both outcomes delete that entry and the zip.
                    boolean fileExists = FileUtils.isFileExists(new File(targetPath + File.separator + "10041"));
                    if (fileExists) {
                        // Moves the extracted content by copying it and then deleting the source,
                        // leaving only targetPath/huihaoowner.
                        FileUtils.copyFolder(targetPath + File.separator + "10041", targetPath + File.separator + "huihaoowner");
                        FileUtil.deleteFile(targetPath + File.separator + "10041");
                        FileUtil.deleteFile(mZipPath);
                        subscriber.onCompleted();
                        return;
                    } else {
                        // A missing 10041 entry is reported as FileNotFoundException, which the
                        // subscriber turns into onFailure.
                        Throwable throwable = new FileNotFoundException();
                        FileUtil.deleteFile(targetPath + File.separator + "10041");
                        FileUtil.deleteFile(mZipPath);
                        subscriber.onError(throwable);
                        return;
                    }
                }
            }).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<Long>() {
                        @Override
                        public void onStart() {
                            // In RxJava 1, onStart runs on the thread that calls subscribe, so the
                            // listener's onStart fires before the io work begins.
                            super.onStart();
                            downloadListener.onStart();
                        }

                        @Override
                        public void onNext(Long progress) {
                            downloadListener.onProgress(progress);
                        }

                        @Override
                        public void onCompleted() {
                            // The zip at mZipPath was deleted before completion. The extracted
                            // huihaoowner folder in the same directory holds the content.
                            downloadListener.onFinish(mZipPath);

                        }

                        @Override
                        public void onError(Throwable e) {
                            // Every error, whether from I/O, unzip or the missing entry, reaches
                            // the listener as onFailure without the Throwable.
                            downloadListener.onFailure();
                        }
                    });

        }

    }

    /**
     * Follows the same flow as the fixed-name overload, with three differences. The zip is stored
     * as oldZipName.zip in the directory for newZipName. The archive must contain an oldZipName
     * entry. That entry ends up renamed to newZipName.
     */
    public void downloadFile(final String url, final String oldZipName, final String newZipName, final DownloadListener downloadListener) {
        if (isEmptyString(url)){
            downloadListener.onFailure();
            return;
        }
        String parentFile = CommonUtil.getFile(mContext, newZipName);
        String target = "";
        boolean exists = FileUtils.createOrExistsDir(parentFile);
        if (exists) {
            int i = url.lastIndexOf('?');
            if (i != -1) {
                String fileName = url.substring(i);
            }
            // For example, newZipName "b" and oldZipName "a" give the directory for "b", followed
            // by "/a.zip".
            target = parentFile + File.separator + oldZipName + ".zip";
        }
        // target stays empty when the directory can't be created, so this check catches that case.
        if (isEmptyString(target)) {
            Log.e(TAG, "downloadVideo: 存储路径为空了");
            downloadListener.onFailure();
            return;
        }
        if (FileUtil.fileExist(target)) {
            FileUtil.deleteFile(target);
        }
        mFile = new File(target);
        if (FileUtils.isFileExists(mFile)) {
            downloadListener.onFinish(target);
        } else {
            boolean fileReady = FileUtils.createOrExistsFile(mFile);
            if (!fileReady) {
                downloadListener.onFailure();
                return;
            }
            if (mApi == null) {
                Log.e(TAG, "downloadVideo: 下载接口为空了");
                return;
            }
            // Final local copy of this call's path, captured by the anonymous classes, so
            // completion reports the path of this call rather than a field value.
            final String zipPath = target;
            Observable.create(new Observable.OnSubscribe<Long>() {
                @Override
                public void call(Subscriber<? super Long> subscriber) {
                    ResponseBody response = null;
                    try {
                        // The request sends the segment after the last '/' in url, resolved
                        // against the service's base URL.
                        response = mApi.downloadFile(url.substring(url.lastIndexOf("/") + 1)).execute().body();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    InputStream is = response.byteStream();
                    long totalLength = response.contentLength();
                    InputStream responseStream = is;
                    byte[] buf = new byte[sBufferSize];
                    int len;
                    BufferedOutputStream fos = null;
                    try {
                        is = responseStream;
                        fos = new BufferedOutputStream(new FileOutputStream(mFile));
                        long currentLength = 0;
                        long progress =0;
                        while ((len = is.read(buf,0,buf.length)) != -1) {
                            fos.write(buf, 0, len);
                            currentLength += len;
                            // Progress is reported at most once per sBufferSize bytes, as in the
                            // fixed-name overload.
                            if (currentLength-progress > sBufferSize){
                                progress = currentLength;
                                subscriber.onNext(currentLength);
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        subscriber.onError(e);
                        return;
                    } finally {
                        try {
                            if (is != null)
                                is.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        try {
                            if (fos != null)
                                fos.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    String targetPath = CommonUtil.getFile(mContext, newZipName);
                    // Clears any earlier newZipName folder before extraction so stale files don't
                    // survive the copy.
                    FileUtil.deleteFile(new File(CommonUtil.getFile(mContext, newZipName) + File.separator + newZipName));
                    try {
                        ZipUtil.unzip(zipPath, targetPath, false);
                    } catch (Exception e) {
                        e.printStackTrace();
                        subscriber.onError(e);
                    }
                    // Success requires an oldZipName entry in the extraction directory.
                    boolean fileExists = FileUtils.isFileExists(new File(targetPath + File.separator + oldZipName));
                    if (fileExists) {
                        // When the names match, the extracted entry already has its final name, so
                        // no copy or delete is needed.
                        if (!newZipName.equals(oldZipName)) {
                            FileUtils.copyFolder(targetPath + File.separator + oldZipName, targetPath + File.separator + newZipName);
                            FileUtil.deleteFile(targetPath + File.separator + oldZipName);
                        }
                        FileUtil.deleteFile(zipPath);
                        subscriber.onCompleted();
                    } else {
                        // A missing entry is deleted defensively along with the zip and reported
                        // as FileNotFoundException.
                        Throwable throwable = new FileNotFoundException();
                        FileUtil.deleteFile(targetPath + File.separator + oldZipName);
                        FileUtil.deleteFile(zipPath);
                        subscriber.onError(throwable);
                    }
                }
            }).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<Long>() {
                        @Override
                        public void onStart() {
                            super.onStart();
                            downloadListener.onStart();
                        }

                        @Override
                        public void onNext(Long progress) {
                            downloadListener.onProgress(progress);
                        }

                        @Override
                        public void onCompleted() {
                            // Reports zipPath, which was already deleted once extraction finished.
                            downloadListener.onFinish(zipPath);

                        }

                        @Override
                        public void onError(Throwable e) {
                            // Errors reach the listener only as onFailure; the Throwable is
                            // dropped.
                            downloadListener.onFailure();
                        }
                    });

        }

    }

}
