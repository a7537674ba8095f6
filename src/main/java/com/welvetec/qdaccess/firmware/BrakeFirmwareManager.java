/*
 * Keeps the list of known firmware version entries, refreshes it from the server, downloads
 * missing firmware files and picks an upgrade for a device. The list starts as every row from
 * FirmwareVersionDao. checkBrakeFirmwareVersion asks the server for the current list, and on a
 * flagged reply updateVersionList merges it with the local one, deletes files of dropped entries,
 * queues downloads through FirmwareDownloader and writes the list back. Download callbacks go
 * through saveVersion, and getNewVersion later searches the same list by a device's project
 * string. setBrakeFirmwareVersion reports a device's version once per MAC and version, remembered
 * in shared preferences, and both request methods share one lazily built HTTP client.
 */
package com.welvetec.qdaccess.firmware;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.text.TextUtils;

import com.welvetec.opendoor.AppContextHolder;
import com.welvetec.opendoor.Logger;
import com.welvetec.opendoor.OpenDoorConfig;
import com.welvetec.opendoor.ResponseHandler;
import com.welvetec.opendoor.ServerApi;
import com.welvetec.opendoor.dao.DeviceInfoDao;
import com.welvetec.opendoor.impl.OkHttpRequestImpl;
import com.welvetec.opendoor.json.JsonUtils;
import com.welvetec.opendoor.server.ServiceFactory;
import com.welvetec.opendoor.server.model.BaseResponse;
import com.welvetec.sqldatabase.UserDoorDeviceInfo;
import com.welvetec.sqldatabase.firmware.FirmwareVersionDao;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;
import java.util.List;

public final class BrakeFirmwareManager {
    /**
     * Time in milliseconds when the last version request was sent, with 0 meaning none yet; it
     * limits requests to one per 5 seconds.
     */
    private long lastCheckTime = 0L;// 上次检查时间
    /**
     * Set only after a flagged server reply. Once true, every later check returns without a
     * request for the life of the singleton.
     */
    private boolean brakeVersionChecked;// 是否检查了刹车版本
    /**
     * Holds the last uploaded version per MAC, under keys built by getUploadVersionKey.
     */
    private SharedPreferences prefs;
    /**
     * Created by whichever request method runs first, then reused by both.
     */
    private ServerApi httpClient;
    /**
     * Replaced as a whole by updateVersionList, so it holds the server list after a successful
     * check. It is searched by findVersionByProject and updated in place by saveVersion.
     */
    List<CheckVersionResult.VersionInfo> versionList;

    /**
     * Runs once, through ManagerHolder. AppContextHolder.appContext must be set before the first
     * getInstance call.
     */
    private BrakeFirmwareManager() {
        this.prefs = AppContextHolder.appContext.getSharedPreferences("com.welvetec.opendoor.firmware.version", Context.MODE_PRIVATE);
        FirmwareVersionDao.getInstance();
        this.versionList = FirmwareVersionDao.queryAll();
    }

    /**
     * The holder class is initialised on the first call, which builds the single instance then.
     */
    public static BrakeFirmwareManager getInstance() {
        return BrakeFirmwareManager.ManagerHolder.INSTANCE;
    }

    /**
     * The guards are checked in order: already checked, upgrades disabled, then throttle.
     * lastCheckTime is set before the request goes out, so a failed request also blocks retries.
     * For example, a call at 10000 ms followed by one at 13000 ms is skipped because 3000 < 5000.
     */
    public final void checkBrakeFirmwareVersion(final String outerAppUserId) {
        Logger.log("QC202_upgrade", "checkBrakeFirmwareVersion");
        if(this.brakeVersionChecked) {
            Logger.log("QC202_upgrade", "checkBrakeFirmwareVersion success ");
        } else if(!OpenDoorConfig.isFirmwareUpgradeEnabled()) {
            Logger.log("QC202_upgrade", "firmware upgrade disable ");
        } else if(System.currentTimeMillis() - this.lastCheckTime < 5000L) {
            Logger.log("QC202_upgrade", "checkBrakeFirmwareVersion  too frequently !!");
        } else {
            this.lastCheckTime = System.currentTimeMillis();
            ResponseHandler handler = new ResponseHandler() {
                @Override
                public final void onSuccess(int statusCode, byte[] responseBody) {
                    Logger.log("QC202_upgrade", "run main thread == " + (Thread.currentThread() == Looper.getMainLooper().getThread()));
                    if(responseBody != null) {
                        String response = new String(responseBody);
                        Logger.log("QC202_upgrade", "checkBrakeFirmwareVersion success == " + response);
                        JsonUtils.JsonResult jsonResult = JsonUtils.parse(CheckVersionResult.class, response);
                        // A null body, a parse failure or an unflagged reply leaves
                        // brakeVersionChecked false, so a later call more than 5 s on sends the
                        // request again.
                        if(jsonResult != null && jsonResult.isFlagged()) {
                            BrakeFirmwareManager.this.brakeVersionChecked = true;
                            // The server list object itself becomes the new versionList inside
                            // updateVersionList.
                            updateVersionList(((CheckVersionResult)jsonResult.getData()).getVersion_info_list());
                        } else {
                            Logger.log("QC202_upgrade", "checkBrakeFirmwareVersion fail == " + (jsonResult != null ? jsonResult.getMessage() : null));
                        }
                    }

                }

                @Override
                public final void onFailure(int statusCode, Throwable error) {
                    Logger.log("QC202_upgrade", "checkBrakeFirmwareVersion onFailure == " + statusCode + " error == " + error);
                }
            };
            // The host is read only when the client is created, so a later host change does not
            // reach an existing client.
            if(this.httpClient == null) {
                this.httpClient = new OkHttpRequestImpl();
                this.httpClient.setHost(ServiceFactory.getInstance().getSDKHost());
            }

            this.httpClient.requestFirmwareVersion(outerAppUserId, handler);
        }
    }

    /**
     * Skips any upload while no SDK host is set. version must be non-null because equals is called
     * on it. The version is stored only after a flagged reply, so a failed upload is sent again on
     * the next call.
     */
    public final void setBrakeFirmwareVersion(final String mac, String version) {
        if(ServiceFactory.getInstance().getSDKHost() == null) {
            return;
        }

        SharedPreferences prefs = this.prefs;
        String key = getUploadVersionKey(mac);
        // The default "" means a MAC that was never uploaded differs from any non-empty version.
        if(version.equals(prefs.getString(key, ""))) {
            Logger.log("QC202_upgrade", mac + " version already uploaded ");
        } else {
            Logger.log("QC202_upgrade", "setBrakeFirmwareVersion mac = " + mac + " version = " + version);
            final String finalVersion = version;
            ResponseHandler handler = new ResponseHandler() {
                @Override
                public final void onSuccess(int statusCode, byte[] responseBody) {
                    if(responseBody != null) {
                        String response = new String(responseBody);
                        Logger.log("QC202_upgrade", "setBrakeFirmwareVersion success == " + response);
                        JsonUtils.JsonResult jsonResult = JsonUtils.parse(BaseResponse.class, response);
                        if(jsonResult != null && jsonResult.isFlagged()) {
                            saveUploadedVersion(mac, finalVersion);
                            Logger.log("QC202_upgrade", "setBrakeFirmwareVersion success ");
                        } else {
                            Logger.log("QC202_upgrade", "setBrakeFirmwareVersion fail == " + (jsonResult != null ? jsonResult.getMessage() : null));
                        }
                    }

                }

                @Override
                public final void onFailure(int statusCode, Throwable error) {
                    Logger.log("QC202_upgrade", "setBrakeFirmwareVersion onFailure == " + statusCode + " error == " + error);
                }
            };
            if(this.httpClient == null) {
                this.httpClient = new OkHttpRequestImpl();
                this.httpClient.setHost(ServiceFactory.getInstance().getSDKHost());
            }

            this.httpClient.postDeviceRecord(mac, version, handler);
        }
    }

    /**
     * For example, MAC "AA:BB" gives the key "key_upload_version_AA:BB".
     */
    private static String getUploadVersionKey(String mac) {
        return "key_upload_version_" + mac;
    }

    /**
     * Returns the entry only when its version_code is strictly greater than the device's. Server
     * 12 against device 11 returns the entry, while 12 against 12 returns null. A missing device
     * record, an empty project string or no enabled match also returns null.
     */
    public final CheckVersionResult.VersionInfo getNewVersion(String outerAppUserId, String mac, int versionCode) {
        if(!OpenDoorConfig.isFirmwareUpgradeEnabled()) {
            Logger.log("QC202_upgrade", "firmware upgrade disable ");
            return null;
        } else {
            UserDoorDeviceInfo ddi = DeviceInfoDao.getInstance().queryDevice(outerAppUserId, mac);
            if(ddi != null) {
                // Java string concatenation turns a null part into the text "null". The result is
                // therefore empty only when all three parts are empty strings, and "A" + "B" + "C"
                // gives "ABC".
                String project = ddi.getProvince() + ddi.getCity() + ddi.getProject();
                if(!TextUtils.isEmpty(project)) {
                    CheckVersionResult.VersionInfo info = this.findVersionByProject(project);
                    // findVersionByProject returns only enabled entries, and isEnable requires a
                    // non-null version_info, so getVersionInfo is non-null here.
                    if(info != null && info.getVersionInfo().getVersion_code() > versionCode) {
                        return info;
                    }
                }
            }

            Logger.log("QC202_upgrade", "There is no new version");
            return null;
        }
    }

    /**
     * Reads up to 300 bytes from start. Returns null on errors; at end of file read returns -1 and
     * the new array throws, which also yields null. The file is closed in every case.
     */
    public static byte[] getFileFrame(String filePath, int start) {
        File file = new File(filePath);
        Logger.log("QC202_upgrade", "getFileFrame filePath == " + filePath + " seekIndex == " + start + " fileLen = " + file.length());

        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            raf.seek(start);
            // A read near the end returns a shorter frame. For a 650-byte file with start 600, the
            // frame holds 50 bytes.
            byte[] bResult = new byte[300];
            int len = raf.read(bResult);
            byte[] frame = new byte[len];
            System.arraycopy(bResult, 0, frame, 0, len);
            return frame;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns the first enabled entry for the project, in list order. A matching entry whose file
     * is absent is logged and skipped, and the search goes on.
     */
    private CheckVersionResult.VersionInfo findVersionByProject(String project) {
        for(int i = 0; i < this.versionList.size(); ++i) {
            CheckVersionResult.VersionInfo version = this.versionList.get(i);
            if(project.equals(version.getProject())) {
                Logger.log("QC202_upgrade", "getVersion == " + version.getVersionInfo());
                if(version.isEnable()) {
                    return version;
                }
            }
        }

        return null;
    }

    private void updateVersionList(final List<CheckVersionResult.VersionInfo> serverVersionList) {
        int i;
        CheckVersionResult.VersionInfo version;
        // Keep the locally known entries (with their file paths) for versions the server still lists;
        // file paths are local only, so new entries start without one until they are downloaded
        for(i = 0; i < serverVersionList.size(); ++i) {
            version = serverVersionList.get(i);
            // indexOf uses VersionInfo.equals, which compares project, version_code and file_uri
            // only. A local entry therefore matches even if its id or file_path differ.
            int index = this.versionList.indexOf(version);
            if(index >= 0) {
                // Keeping the local object carries over its id and downloaded file path.
                serverVersionList.set(i, this.versionList.get(index));
            } else if(version != null && version.getVersionInfo() != null) {
                version.getVersionInfo().setFile_path(null);
            }
        }

        // After this, versionList holds only the local entries the server no longer lists.
        this.versionList.removeAll(serverVersionList);
        Logger.log("QC202_upgrade", "expire mVersionList size == " + this.versionList.size());

        // Deletes the downloaded files of those dropped entries before the list is replaced.
        for(i = 0; i < this.versionList.size(); ++i) {
            version = this.versionList.get(i);
            String filePath = version.getVersionInfo().getFile_path();
            Logger.log("QC202_upgrade", "delete expire version == " + version.toString());
            if(!TextUtils.isEmpty(filePath)) {
                (new File(filePath)).delete();
            }
        }

        // From here on, saveVersion and findVersionByProject work on the server list.
        this.versionList = serverVersionList;

        // Entries whose file is already on disk are not downloaded again.
        for(CheckVersionResult.VersionInfo serverVersion : serverVersionList) {
            String filePath = serverVersion.getVersionInfo().getFile_path();
            if(!TextUtils.isEmpty(filePath) && new File(filePath).exists()) {
                continue;
            }

            FirmwareDownloader.DownloaderHolder.INSTANCE.addDownload(serverVersion, new FirmwareDownloader.DownloadCallback() {
                @Override
                public final void onDownloaded(CheckVersionResult.VersionInfo info, File file) {
                    // Records where the verified file lives and its size before the entry is
                    // saved.
                    info.getVersionInfo().setFile_path(file.getAbsolutePath());
                    info.getVersionInfo().setFile_size((int)file.length());
                    saveVersion(info);
                }
            });
        }

        FirmwareVersionDao.getInstance();
        // Persists the whole list, including entries still waiting for a download. Each finished
        // download is written again through saveVersion.
        FirmwareVersionDao.insertAll(serverVersionList);
    }

    private void saveUploadedVersion(String mac, String version) {
        SharedPreferences.Editor edit = this.prefs.edit();
        edit.putString(getUploadVersionKey(mac), version);
        // commit writes synchronously, so the record is on disk when this returns.
        edit.commit();
    }

    /**
     * Replaces the equal entry, matched by project, version_code and file_uri, or appends it. It
     * then persists that single entry.
     */
    private void saveVersion(final CheckVersionResult.VersionInfo newVersion) {
        int index = this.versionList.indexOf(newVersion);
        if(index >= 0) {
            this.versionList.set(index, newVersion);
        } else {
            this.versionList.add(newVersion);
        }

        FirmwareVersionDao.getInstance();
        FirmwareVersionDao.insert(newVersion);
    }

    private static final class ManagerHolder {
        static BrakeFirmwareManager INSTANCE = new BrakeFirmwareManager();
    }
}
