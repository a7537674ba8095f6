package com.talvifen.doorapp.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.talvifen.library.util.CommonUtil;
import com.talvifen.library.util.FileUtil;
import com.talvifen.stub.server.PortalApi;
import com.talvifen.stub.server.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;

@RunWith(RobolectricTestRunner.class)
public class DownloadUtilsTest {

    @Test
    public void h5PackageIsDownloadedAndUnpackedUnderItsNewName() throws Exception {
        StandInServer.start();
        PortalApi.h5Package("10041", "2.0.0");
        Application app = RuntimeEnvironment.getApplication();
        String url = "https://update.example/package/10041.zip?version=2.0.0";
        final String[] finished = new String[1];
        new DownloadUtils(app, url).downloadFile(url, "10041", "huihaoowner", new DownloadUtils.DownloadListener() {
            public void onStart() {
            }

            public void onProgress(long currentLength) {
            }

            public void onFinish(String localPath) {
                finished[0] = localPath;
            }

            public void onFailure() {
                finished[0] = "failure";
            }
        });
        for (int i = 0; i < 250 && finished[0] == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        File home = new File(CommonUtil.getFile(app, "huihaoowner"), "huihaoowner/index.html");
        assertEquals(new File(CommonUtil.getFile(app, "huihaoowner"), "10041.zip").getPath(), finished[0]);
        assertTrue(new String(FileUtil.readInputStream(new FileInputStream(home)), "UTF-8").contains("10041"));
        assertTrue(!new File(CommonUtil.getFile(app, "huihaoowner"), "10041").exists());
    }
}
