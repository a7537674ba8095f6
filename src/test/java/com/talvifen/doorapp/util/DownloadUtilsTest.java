package com.talvifen.doorapp.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Looper;

import com.talvifen.library.util.CommonUtil;
import com.talvifen.library.util.FileUtil;
import com.talvifen.stub.server.PortalApi;
import com.talvifen.stub.server.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DownloadUtilsTest {

    @Test
    public void h5PackageIsDownloadedAndUnpackedUnderItsNewName() throws Exception {
        StandInServer.start();
        PortalApi.h5Package("10041", "2.0.0");
        Application app = RuntimeEnvironment.getApplication();
        String url = "https://update.example/package/10041.zip?version=2.0.0";
        // The old name 10041 fixes the zip's file name, while the new name huihaoowner picks both
        // the storage folder and the folder the pages end up in.
        String finished = download(app, url, "10041", "huihaoowner");
        File home = new File(CommonUtil.getFile(app, "huihaoowner"), "huihaoowner/index.html");
        assertEquals(new File(CommonUtil.getFile(app, "huihaoowner"), "10041.zip").getPath(), finished);
        assertTrue(new String(FileUtil.readInputStream(new FileInputStream(home)), "UTF-8").contains("10041"));
        // After unpacking, nothing is left under the old name beside the zip.
        assertTrue(!new File(CommonUtil.getFile(app, "huihaoowner"), "10041").exists());
    }

    /** Runs one package download and waits for its end: the local path, or "failure". */
    private static String download(Context context, String url, String oldZipName, String newZipName) throws Exception {
        // A one-element array lets the anonymous listener hand back its result; it stays null if
        // neither onFinish nor onFailure runs.
        final String[] finished = new String[1];
        new DownloadUtils(context, url).downloadFile(url, oldZipName, newZipName, new DownloadUtils.DownloadListener() {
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
        // The loop waits at most 250 × 20 ms, about five seconds, and idles the main looper each
        // time so callbacks posted there run; on timeout it returns null, which fails the callers'
        // assertions.
        for (int i = 0; i < 250 && finished[0] == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return finished[0];
    }

    @Test
    public void aPackageUrlWithoutAQueryIsDownloadedToo() throws Exception {
        StandInServer.start();
        PortalApi.h5Package("10050", "2.0.0");
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(new File(CommonUtil.getFile(app, "10050"), "10050.zip").getPath(),
                download(app, "https://update.example/package/10050.zip", "10050", "10050"));
        assertTrue(new File(CommonUtil.getFile(app, "10050"), "10050/index.html").exists());
    }

    @Test
    public void aPackageThatCannotBeStoredIsAFailure() throws Exception {
        // The files directory points at /sys, where the package cannot be written, so the download
        // has to end in onFailure.
        Context readOnlyFiles = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public File getFilesDir() {
                return new File("/sys");
            }
        };
        assertEquals("failure", download(readOnlyFiles, "https://update.example/package/10041.zip?version=2.0.0", "10041", "kernel"));
    }

    @Test
    public void aDownloadCutOffMidwayFailsAndKeepsTheInstalledPages() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File installed = new File(CommonUtil.getFile(app, "huihaoowner"), "huihaoowner/index.html");
        installed.getParentFile().mkdirs();
        Files.write(installed.toPath(), "installed".getBytes("UTF-8"));
        // Port 0 takes any free port, the backlog is one connection, and the socket listens on
        // loopback only.
        final ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        new Thread(() -> {
            // the connection closes after the first bytes of a 100000-byte package
            try (Socket socket = server.accept()) {
                BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
                // The request headers are read up to the blank line, so the reply comes only after
                // the full request.
                for (String line = request.readLine(); line != null && !line.isEmpty(); line = request.readLine()) {
                }
                // The reply promises 100000 bytes but sends two, and then try-with-resources
                // closes the socket, so the body ends early.
                socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100000\r\n\r\nPK".getBytes("UTF-8"));
            } catch (IOException ignored) {
            }
        }).start();
        try {
            assertEquals("failure", download(app, "http://127.0.0.1:" + server.getLocalPort() + "/10041.zip", "10041", "huihaoowner"));
        } finally {
            // The server is closed in finally, even when the assertion fails.
            server.close();
        }
        // The pages installed earlier must survive the failed download.
        assertTrue(installed.exists());
    }
}
