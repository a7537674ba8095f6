/*
 * Drives the visitor pass screen under Robolectric against the StandInServer, starting each test
 * from DoorTests.signedIn. open builds the screen and waits until the member's default house has
 * filled the address. The helpers then read text views, set or tap CommonItemView fields, and
 * click entries in the action sheets those fields show. The tests check that a valid pass reaches
 * the server and comes back with its QR image. They also check that a bad name or phone stops the
 * form before any request is sent, and that the record screen lists earlier passes and returns a
 * picked visitor to fill the form.
 */
package com.talvifen.doorapp.view.opendoor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.talvifen.doorapp.R;
import com.talvifen.library.ui.CommonItemView;
import com.talvifen.library.ui.pulltorefresh.PullToRefreshListView;
import com.talvifen.stub.server.PortalApi;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Visitor passes: the invitation screen (plugin action visitorPassView) and the past visitors it picks from. */
@RunWith(RobolectricTestRunner.class)
public class VisitorTrafficActivityTest {
    private Context context;
    /**
     * Set by open, so every helper below needs open to have run first.
     */
    private VisitorTrafficActivity activity;

    @Before
    public void setUp() throws Exception {
        context = DoorTests.signedIn();
    }

    private void open(Intent intent) throws Exception {
        // setup() runs create, start and resume; the loading of the house then happens on the
        // looper that DoorTests.until advances.
        activity = Robolectric.buildActivity(VisitorTrafficActivity.class, intent).setup().get();
        // the member's default authenticated house fills the pass address
        DoorTests.until(20000, () -> text(R.id.visit_addr).length() > 0);
    }

    /** As EbeiPlugins' visitorPassView starts it. */
    private void open() throws Exception {
        open(new Intent(context, VisitorTrafficActivity.class));
    }

    private String text(int id) {
        // The cast throws ClassCastException if the id names a view that is not a TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private CommonItemView item(int id) {
        return (CommonItemView) activity.findViewById(id);
    }

    /** Picks the entry with this text in the action sheet the screen shows (once it shows). */
    private static void pick(String entry) throws Exception {
        // Collects matches across polls; the sheet is searched only while it is showing, and the
        // loop stops as soon as one view is found.
        ArrayList<View> found = new ArrayList<>();
        DoorTests.until(20000, () -> {
            Dialog sheet = ShadowDialog.getLatestDialog();
            if (sheet != null && sheet.isShowing()) {
                // FIND_VIEWS_WITH_TEXT matches text that contains the entry, ignoring case, and
                // the first match is the one clicked below.
                sheet.getWindow().getDecorView().findViewsWithText(found, entry, View.FIND_VIEWS_WITH_TEXT);
            }
            return !found.isEmpty();
        });
        found.get(0).performClick();
    }

    @Test
    public void aPassWithGoodFieldsIsSavedOnTheServerAndShownWithItsQrCode() throws Exception {
        // Started with the H5 plugin's intent, so the pass form is reached the same way the web
        // page reaches it.
        open(DoorTests.pluginStarts("visitorPassView"));
        assertEquals("滨江花园1栋101", text(R.id.visit_addr));
        item(R.id.visitorNameView).setValue("王五");
        item(R.id.visitorPhoneView).setValue("13912345678");
        item(R.id.visitorNumberView).performClick();
        // The "2" picked here is the number of uses that the server stores below as availNumber 2.
        pick("2");
        item(R.id.visitorDayView).performClick();
        pick("3");
        // the reasons come from the server's dictionary
        item(R.id.visitorMatterView).performClick();
        pick("快递外卖");
        assertEquals("快递外卖", item(R.id.visitorMatterView).getValue());

        activity.findViewById(R.id.pass_create_button).performClick();
        ImageView qr = (ImageView) activity.findViewById(R.id.visit_qrcode);
        // The QR image arrives only after the pass is saved and the image downloaded, so waiting
        // on a BitmapDrawable covers both steps.
        DoorTests.until(40000, () -> qr.getDrawable() instanceof BitmapDrawable);

        List<JsonObject> passes = PortalApi.passes();
        assertEquals(1, passes.size());
        assertEquals("王五", passes.get(0).get("visitor").getAsString());
        assertEquals("13912345678", passes.get(0).get("telephone").getAsString());
        // O-1 is the owner id taken from the member's default house, which the record test also
        // expects.
        assertEquals("O-1", passes.get(0).get("ownerId").getAsString());
        assertEquals(2, passes.get(0).get("availNumber").getAsInt());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.created_infor).getVisibility());
        assertEquals("王五", text(R.id.visit_name));
        assertEquals("快递外卖", text(R.id.visit_reason));
        // the server's 200 x 200 QR image, downloaded into the cache directory
        assertEquals(200, ((BitmapDrawable) qr.getDrawable()).getBitmap().getWidth());
        assertTrue(new File(context.getCacheDir(), "share.png").length() > 0);
        // the form is cleared for the next visitor
        assertEquals("", item(R.id.visitorNameView).getValue());
    }

    @Test
    public void anEmptyNameOrPhoneIsRefusedBeforeAnythingIsSent() throws Exception {
        // Each check is made with the other fields filled, so the toast shown comes from the field
        // under test.
        open();
        item(R.id.visitorPhoneView).setValue("13912345678");
        item(R.id.visitorNumberView).setValue("1");
        item(R.id.visitorDayView).setValue("1");
        item(R.id.visitorMatterView).setValue("探亲访友");
        activity.findViewById(R.id.pass_create_button).performClick();
        assertEquals(context.getString(R.string.ebei_visitor_name_remind), ShadowToast.getTextOfLatestToast());

        item(R.id.visitorNameView).setValue("王五");
        item(R.id.visitorPhoneView).setValue("");
        activity.findViewById(R.id.pass_create_button).performClick();
        assertEquals(context.getString(R.string.ebei_visitor_phone_remind), ShadowToast.getTextOfLatestToast());

        // A seven-digit phone passes the empty check but fails the length check, so it gets the
        // second phone reminder.
        item(R.id.visitorPhoneView).setValue("1391234");
        activity.findViewById(R.id.pass_create_button).performClick();
        assertEquals(context.getString(R.string.ebei_visitor_phone_remind_to), ShadowToast.getTextOfLatestToast());

        // None of the three refused attempts reached the server.
        assertTrue(PortalApi.passes().isEmpty());
    }

    @Test
    public void theRecordListShowsTheServersPassesAndAPickedVisitorFillsTheForm() throws Exception {
        open();
        // two passes issued earlier through this screen
        for (String[] visitor : new String[][]{{"张三", "13700000001"}, {"李四", "13700000002"}}) {
            item(R.id.visitorNameView).setValue(visitor[0]);
            item(R.id.visitorPhoneView).setValue(visitor[1]);
            item(R.id.visitorNumberView).setValue("4");
            item(R.id.visitorDayView).setValue("1");
            item(R.id.visitorMatterView).setValue("家政服务");
            // The count the server must reach after this click; computed before the click so the
            // lambda below can read it as a final.
            final int saved = PortalApi.passes().size() + 1;
            activity.findViewById(R.id.pass_create_button).performClick();
            // Waiting also for the form to be cleared keeps the next round's values from being
            // wiped by the clear that follows a save.
            DoorTests.until(40000, () -> PortalApi.passes().size() == saved && item(R.id.visitorNameView).getValue().isEmpty());
        }

        // the title bar's visitor button opens the record screen for the owner of the default house
        ViewGroup right = (ViewGroup) activity.findViewById(com.talvifen.library.R.id.right_layout);
        // The first child of the title bar's right layout is the visitor button.
        right.getChildAt(0).performClick();
        // The screen starts records for a result, so the intent is taken from the for-result
        // queue.
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(VisitorRecordActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("O-1", started.getStringExtra("ownerId"));

        // Built from the captured intent so it carries the same ownerId.
        VisitorRecordActivity records = Robolectric.buildActivity(VisitorRecordActivity.class, started).setup().get();
        ListView list = ((PullToRefreshListView) records.findViewById(R.id.listView)).getRefreshableView();
        DoorTests.until(20000, () -> list.getAdapter().getCount() == 2);
        // Newest first, so position 0 is the second pass issued in the loop.
        VisitiorRecord newest = (VisitiorRecord) list.getAdapter().getItem(0);
        assertEquals("李四", newest.getVisitorName());
        // getView is called straight on the adapter to read position 1, the earlier pass, without
        // laying out the list.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("张三", ((TextView) row.findViewById(R.id.tv_name)).getText().toString());
        assertEquals("13700000001", ((TextView) row.findViewById(R.id.tv_number)).getText().toString());
        assertEquals("家政服务", ((TextView) row.findViewById(R.id.tv_reason)).getText().toString());
        assertEquals("次数：2", ((TextView) row.findViewById(R.id.tv_times)).getText().toString());

        // picking a visitor hands the record back and fills name, phone and reason
        list.performItemClick(row, 1, 1);
        assertTrue(records.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(records).getResultCode());
        // Robolectric does not pass results between these two activities on its own, so the record
        // screen's result is handed to the form by hand.
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, shadowOf(records).getResultIntent());
        assertEquals("张三", item(R.id.visitorNameView).getValue());
        assertEquals("13700000001", item(R.id.visitorPhoneView).getValue());
        assertEquals("家政服务", item(R.id.visitorMatterView).getValue());
    }
}
