/*
 * Tests H5Util in two areas: unpacking the bundled package, where a bundled copy replaces only an
 * installed version that is older, and the mapping from routes or addresses to the URL the web
 * view loads. Each test gets its own H5Util and home path from the instance fields.
 */
package com.talvifen.doorapp.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.talvifen.library.util.CommonUtil;
import com.talvifen.library.util.SPManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class H5UtilTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final H5Util h5Util = new H5Util(app);
    private final File home = new File(CommonUtil.getFile(app, "huihaoowner"), "huihaoowner/index.html");

    @Test
    public void bundledPackageReplacesOnlyAnOlderOne() {
        h5Util.initH5Url();
        assertTrue(home.exists());
        assertEquals("1.0.0", h5Util.getH5Info("huihaoowner").getVersionName());

        // A stored version equal to the bundled 1.0.0 leaves the pages alone; the older 0.9.5
        // wipes them, and initH5Url then unpacks them again.
        SPManager.getInstance(app).put("h5Version_huihaoowner", "1.0.0");
        h5Util.updateLocalH5App();
        assertTrue("same version kept", home.exists());

        SPManager.getInstance(app).put("h5Version_huihaoowner", "0.9.5");
        h5Util.updateLocalH5App();
        assertFalse("older version wiped", home.exists());
        assertEquals("1.0.0", h5Util.getH5Version());
        h5Util.initH5Url();
        assertTrue(home.exists());
    }

    @Test
    public void routesBecomeBundleUrlsAndAddressesStay() {
        String index = "file://" + home.getPath();
        // The path comes out even though this test never unpacks the bundle.
        assertEquals(index, h5Util.getH5Url(null));
        // A route starting with "//" becomes a hash route on the home page: "//visitor/list" gives
        // index + "#/visitor/list".
        assertEquals(index + "#/visitor/list", h5Util.getH5Url("//visitor/list"));
        // Full http(s) and asset URLs come back unchanged.
        assertEquals("https://portal.example/a.html", h5Util.getH5Url("https://portal.example/a.html"));
        assertEquals("file:///android_asset/www/a.html", h5Util.getH5Url("file:///android_asset/www/a.html"));
    }
}
