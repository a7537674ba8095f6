/*
 * Robolectric tests for the library's helpers: string and number parsing, version comparison, the
 * SharedPreferences-backed SPManager, zip extraction with a path check, XML-to-JSON, MD5, time and
 * file-name helpers, and two view-measuring helpers. The tests share no fields. The zip test
 * writes into the application's cache directory and cleans up its extracted folder itself.
 */
package com.talvifen.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.widget.TextView;

import com.talvifen.library.util.FileUtil;
import com.talvifen.library.util.MD5;
import com.talvifen.library.util.MathUtil;
import com.talvifen.library.util.SPManager;
import com.talvifen.library.util.StringUtil;
import com.talvifen.library.util.TimeUtil;
import com.talvifen.library.util.ViewUtil;
import com.talvifen.library.util.WindowsUtil;
import com.talvifen.library.util.XmlToJson;
import com.talvifen.library.util.ZipUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The util rules the app rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryUtilTest {

    @Test
    public void stringChecksAndNumberParsing() {
        assertTrue(StringUtil.isStringNullOrEmpty(null));
        // Whitespace-only counts as empty for isStringNullOrEmpty, while isEmpty on the next line
        // treats " " as not empty.
        assertTrue(StringUtil.isStringNullOrEmpty("  "));
        assertFalse(StringUtil.isEmpty(" "));
        assertEquals("", StringUtil.getDefaultString(null));
        // a password of digits only is rejected by the screens
        assertTrue(StringUtil.isNumberStr("123456"));
        // isNumberStr needs every character to be a digit, and the empty string is not a number
        // either.
        assertFalse(StringUtil.isNumberStr("abc123"));
        assertFalse(StringUtil.isNumberStr(""));
        // parseInt trims surrounding spaces. A non-integer such as "1.5" gives 0 rather than
        // throwing, so 0 is also the failure value.
        assertEquals(12, StringUtil.parseInt(" 12 "));
        assertEquals(0, StringUtil.parseInt("1.5"));
        assertEquals(0, MathUtil.parseInt(null));
        // This value is larger than Integer.MAX_VALUE, so parseLong must parse as a long all the
        // way through.
        assertEquals(1700000000000L, StringUtil.parseLong("1700000000000"));
        // formatPoint2 rounds to two places, so "25.499" becomes "25.50", which parses back to
        // exactly 25.5f (delta 0).
        assertEquals(25.5f, StringUtil.parseFloat(StringUtil.formatPoint2("25.499")), 0f);
        assertEquals("25.50", StringUtil.formatPoint2("25.5"));
        // formatWithDecimal drops trailing zeros ("3.0" gives "3") and cuts to the given places
        // ("1.234" at 2 gives "1.23").
        assertEquals("3", StringUtil.formatWithDecimal("3.0", 2));
        assertEquals("1.23", StringUtil.formatWithDecimal("1.234", 2));
        assertEquals("v", StringUtil.getJsonString("{\"k\":\"v\"}", "k"));
        // Input that isn't JSON yields "" instead of an exception.
        assertEquals("", StringUtil.getJsonString("not json", "k"));
    }

    @Test
    public void versionCompare() {
        assertTrue(StringUtil.compareVersion("1.2.0", "1.3.0") < 0);
        // Segments compare as numbers, so 10 > 9 even though "1.10" sorts before "1.9" as text.
        assertTrue(StringUtil.compareVersion("1.10", "1.9") > 0);
        // A missing trailing segment counts as zero, so "2.0" equals "2.0.0".
        assertEquals(0, StringUtil.compareVersion("2.0", "2.0.0"));
    }

    @Test
    public void spManagerRoundTrip() {
        Context context = RuntimeEnvironment.getApplication();
        SPManager sp = SPManager.getInstance(context);
        sp.put("token", "abc");
        sp.put("isLoginOffline", true);
        sp.put("LoadingCount", 3);
        sp.put("fileId:1/userId2", 1024L);
        // Reads go through a second getInstance call, so each value must be stored in preferences,
        // not only held by the first handle. Each type written above (String, boolean, int, long)
        // must come back as the same type.
        SPManager again = SPManager.getInstance(context);
        assertEquals("abc", again.get("token", ""));
        assertTrue(again.get("isLoginOffline", false));
        assertEquals(3, again.get("LoadingCount", 0));
        assertEquals(1024L, again.get("fileId:1/userId2", 0L));
        // An absent key returns the default passed in.
        assertEquals("none", again.get("missing", "none"));
    }

    @Test
    public void unzipExtractsAndRefusesEntriesOutsideTarget() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        // One entry whose content is 7 bytes ("<html/>"), nested under a www/ folder.
        File zip = writeZip(new File(dir, "app.zip"), "www/index.html", "<html/>");
        File target = new File(dir, "H5App");
        // With false as the third argument, the test requires the archive to still exist
        // afterwards.
        ZipUtil.unzip(zip.getPath(), target.getPath(), false);
        // getFileSize on the target directory must count the extracted file: 7 bytes.
        assertEquals(7, FileUtil.getFileSize(target.getPath()));
        assertTrue(zip.exists());
        // deleteFile has to remove a non-empty directory tree, and must report true.
        assertTrue(FileUtil.deleteFile(target.getPath()));
        assertFalse(FileUtil.fileExist(target.getPath()));

        // "../evil.txt" would resolve to dir/evil.txt, one level above the target, so unzip must
        // reject it before writing.
        File evil = writeZip(new File(dir, "evil.zip"), "../evil.txt", "x");
        try {
            ZipUtil.unzip(evil.getPath(), target.getPath(), false);
            // fail() throws AssertionError, which is an Error and so is not caught by catch
            // (Exception). A silent unzip therefore fails the test.
            fail();
        } catch (Exception expected) {
            assertFalse(new File(dir, "evil.txt").exists());
        }
    }

    private static File writeZip(File zip, String name, String content) throws Exception {
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        out.putNextEntry(new ZipEntry(name));
        out.write(content.getBytes("UTF-8"));
        out.closeEntry();
        // close() finishes the archive, writing its central directory; without it the file cannot
        // be read back as a zip.
        out.close();
        return zip;
    }

    @Test
    public void xmlToJson() throws Exception {
        String xml = "<?xml version=\"1.0\"?><result code=\"0\"><fileWebPath>http://f/1.jpg</fileWebPath>"
                + "<item>a</item><item>b</item></result>";
        // The root element becomes key "result". Its attribute code and its child element both
        // become string properties, and the two repeated <item> elements become a JSONArray of
        // length 2.
        JSONObject json = new XmlToJson.Builder(new ByteArrayInputStream(xml.getBytes("UTF-8")), null).build().toJson();
        JSONObject result = json.getJSONObject("result");
        assertEquals("0", result.getString("code"));
        assertEquals("http://f/1.jpg", result.getString("fileWebPath"));
        assertEquals(2, result.getJSONArray("item").length());
        // JSON text and an unclosed tag both give null from toJson rather than an exception.
        assertNull(new XmlToJson.Builder("[{\"a\":1}]").build().toJson());
        assertNull(new XmlToJson.Builder("<open>").build().toJson());
    }

    @Test
    public void md5AndTimeDiff() {
        // The digest is expected as uppercase hexadecimal.
        assertEquals("E10ADC3949BA59ABBE56E057F20F883E", new MD5().getMD5ofStr("123456"));
        // The two timestamps are two seconds apart, so with unit "second" the difference is 2.
        assertEquals(2, TimeUtil.calculateDiffTime("2024-01-01 10:00:00", "2024-01-01 10:00:02", "second"));
        assertEquals("2024-01-01", TimeUtil.getDateToString("2024-01-01 10:00:00", "yyyy-MM-dd"));
        // The name is the last path segment, with the query string after '?' dropped.
        assertEquals("1.jpg", FileUtil.getFileName("https://files.example/a/1.jpg?x=1"));
    }

    @Test
    public void viewWidthIsMeasuredBeforeLayout() {
        TextView view = new TextView(RuntimeEnvironment.getApplication());
        view.setText("Door");
        // The view has never been laid out, so getWidth() would be 0; getViewWidth has to measure
        // it itself to return a positive width.
        assertTrue(WindowsUtil.getInstance(RuntimeEnvironment.getApplication()).getViewWidth(view) > 0);
    }

    @Test
    public void textFittingEndsAtSizeZeroWhenNothingFits() {
        TextView view = new TextView(RuntimeEnvironment.getApplication());
        view.setText("Door");
        view.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, 12.5f);
        // The start size of 12.5px is not a whole number, yet the test requires the final size to
        // be exactly 0, with no negative or fractional remainder.
        ViewUtil.setTextFitView(view, 100, 0);
        assertEquals(0f, view.getTextSize(), 0f);
    }
}
