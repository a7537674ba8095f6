/*
 * Downloads firmware files into a folder under the app's files directory. At most three tasks run
 * at once, and the rest wait on a stack, so the most recently queued task starts first. A task
 * whose target file already exists is checked by MD5 in the background and reused if it matches.
 * Otherwise the file is fetched through ServiceFactory, written to disk and checked. The callback
 * runs only after a matching checksum, and each finished or failed task leaves activeTasks and
 * starts the next pending one.
 */
package com.welvetec.qdaccess.firmware;

import com.welvetec.opendoor.AppContextHolder;
import com.welvetec.opendoor.Logger;
import com.welvetec.opendoor.ResponseHandler;
import com.welvetec.opendoor.executor.BackgroundExecutor;
import com.welvetec.opendoor.server.ServiceFactory;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

public final class FirmwareDownloader {
    private File downloadDir;
    /**
     * Last-in, first-out: startNextPending pops the task added most recently.
     */
    private Stack<DownloadTask> pendingTasks;
    /**
     * Tasks started and not yet finished. Removal uses DownloadTask.equals, so any task with an
     * equal VersionInfo matches.
     */
    private Stack<DownloadTask> activeTasks;

    private FirmwareDownloader() {
        this.downloadDir = new File(AppContextHolder.appContext.getFilesDir(), "firware_download");
        if(!this.downloadDir.exists()) {
            this.downloadDir.mkdirs();
        }

        this.pendingTasks = new Stack();
        this.activeTasks = new Stack();
    }

    /**
     * Returns false only when an equal task is already pending. It returns true when the task is
     * queued or started.
     */
    public final synchronized boolean addDownload(final CheckVersionResult.VersionInfo info, final DownloadCallback callback) {
        return this.addDownloadTask(new DownloadTask(info, callback));
    }

    /**
     * Writes the whole response body over the target file, then verifies it against the entry's
     * md5sum.
     */
    private void downloadFirmware(final DownloadTask task, final String url, final File target) {
        Logger.log("QC202_upgrade", "downloadFirmware " + Thread.currentThread().getName());
        Map<String, String> params = new HashMap();
        params.put("Content-Type", "application/octet-stream;application/x-zip-compressed;application/zip");
        ServiceFactory.getInstance().download(url, params, new ResponseHandler() {
            @Override
            public final void onSuccess(int statusCode, byte[] responseBody) {
                Logger.log("QC202_upgrade", url + " downloadFile success ");
                FileOutputStream fos = null;
                BufferedOutputStream bos = null;

                try {
                    fos = new FileOutputStream(target);
                    bos = new BufferedOutputStream(fos);
                    bos.write(responseBody);
                    bos.flush();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if(bos != null) {
                        try {
                            bos.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    if(fos != null) {
                        try {
                            fos.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                }

                // On a mismatch, onFailure removes the task and starts the next one, so the return
                // keeps that from happening twice.
                if(checkMd5(task, target)) {
                    if(task.callback != null) {
                        task.callback.onDownloaded(task.info, target);
                    }
                } else {
                    this.onFailure(statusCode, new RuntimeException("The MD5 value is incorrect"));
                    return;
                }

                activeTasks.remove(task);
                startNextPending();
            }

            @Override
            public final void onFailure(int statusCode, Throwable error) {
                Logger.log("QC202_upgrade", url + " downloadFile fail statusCode =  " + statusCode + " error == " + (error != null?error.toString():""));
                activeTasks.remove(task);
                startNextPending();
            }
        });
    }

    /**
     * Compares with String.equals, so the case must match exactly. A null expected md5sum or a
     * read error gives false.
     */
    private static boolean checkMd5(DownloadTask task, File target) {
        String md5sum = task.info.getVersionInfo().getMd5sum();

        try {
            String md5 = Md5Utils.computeMd5(target);
            return md5 != null && md5.equals(md5sum);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    private void startNextPending() {
        // Does nothing when the stack is empty.
        if(!this.pendingTasks.isEmpty()) {
            DownloadTask next = this.pendingTasks.pop();
            this.addDownloadTask(next);
        }

    }

    // At most three downloads run at once; further tasks wait on the pending stack.
    private boolean addDownloadTask(final DownloadTask task) {
        // Duplicates are checked against pendingTasks only, using VersionInfo equality.
        if(this.pendingTasks.contains(task)) {
            Logger.log("QC202_upgrade", "addDownload already ");
            return false;
        } else if(this.activeTasks.size() >= 3) {
            this.pendingTasks.add(task);
            return true;
        } else {
            this.activeTasks.add(task);
            final String uri = task.info.getVersionInfo().getFile_uri();
            int index = uri.lastIndexOf("/");
            final String fileName = index > 0?uri.substring(index):System.currentTimeMillis() + ".zip";
            final File file = new File(this.downloadDir, fileName);
            if(file.exists()) {
                // An existing file is verified in the background before it is downloaded again
                BackgroundExecutor.getInstance();
                BackgroundExecutor.execute(new Runnable() {
                    @Override
                    public final void run() {
                        // On a match the task ends without a download. On a mismatch the same file
                        // is downloaded again and overwritten.
                        if(checkMd5(task, file)) {
                            activeTasks.remove(task);
                            if(task.callback != null) {
                                task.callback.onDownloaded(task.info, file);
                            }

                            startNextPending();
                        } else {
                            downloadFirmware(task, uri, file);
                        }

                    }
                });
            } else {
                this.downloadFirmware(task, uri, file);
            }

            // The task is counted as active from here until its completion path removes it.
            return true;
        }
    }

    /**
     * Called only after the file's MD5 matches, with the file that was checked.
     */
    public interface DownloadCallback {
        void onDownloaded(CheckVersionResult.VersionInfo info, File file);
    }

    /**
     * Package-visible so BrakeFirmwareManager can reach INSTANCE, which is built the first time
     * the holder is used.
     */
    static final class DownloaderHolder {
        static FirmwareDownloader INSTANCE = new FirmwareDownloader();
    }

    /**
     * Equality and hash use only info, so two tasks for equal entries count as duplicates whatever
     * their callbacks.
     */
    private static final class DownloadTask {
        CheckVersionResult.VersionInfo info;
        DownloadCallback callback;

        public DownloadTask(CheckVersionResult.VersionInfo info, DownloadCallback callback) {
            this.info = info;
            this.callback = callback;
        }

        @Override
        public final boolean equals(Object o) {
            if(this == o) {
                return true;
            } else if(o != null && this.getClass() == o.getClass()) {
                DownloadTask that = (DownloadTask)o;
                return this.info != null?this.info.equals(that.info):that.info == null;
            } else {
                return false;
            }
        }

        @Override
        public final int hashCode() {
            return this.info != null?this.info.hashCode():0;
        }
    }
}
