/*
 * Builds the library's widgets and dialogs in a FragmentActivity that is created fresh for each
 * test, then drives them through clicks and setters. Widgets take their XML attributes from
 * Robolectric's buildAttributeSet, so no layout file is needed to exercise them. Dialog fragments
 * are shown through fragment transactions that run on the main looper. That is why tests idle the
 * looper before calling getDialog() and again after a click that dismisses.
 */
package com.talvifen.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talvifen.library.domain.CommonItem;
import com.talvifen.library.ui.CommonItemView;
import com.talvifen.library.ui.CommonTitleBar;
import com.talvifen.library.ui.badgeview.QBadgeView;
import com.talvifen.library.ui.dialog.ActionSheetDialog;
import com.talvifen.library.ui.dialog.CommonAlertDialog;
import com.talvifen.library.ui.dialog.CommonAlertDialogFragment;
import com.talvifen.library.ui.pulltorefresh.PullToRefreshBase;
import com.talvifen.library.ui.pulltorefresh.PullToRefreshListView;
import com.talvifen.library.util.ViewUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Library widgets and dialogs, built from their layouts in a Robolectric activity.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryWidgetsTest {

    /**
     * Replaced in setUp before every test, so no widget or dialog state carries between tests.
     */
    private FragmentActivity activity;

    @Before
    public void setUp() {
        // setup() drives the activity through create, start and resume, so it can host dialogs and
        // fragment transactions.
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    @Test
    public void titleBarShowsTitleBackAndRightButtons() {
        // rightVisible and rightText make the bar start with an "Edit" text view in the right
        // layout before the setters below run.
        CommonTitleBar bar = new CommonTitleBar(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.titleText, "Doors").addAttribute(R.attr.rightVisible, "true")
                .addAttribute(R.attr.rightText, "Edit").build());
        assertEquals("Doors", bar.getTitle());
        bar.setTitle("Settings");
        assertEquals("Settings", ((TextView) bar.findViewById(R.id.tvTitle)).getText().toString());

        // XML right text, then an image and a new text: each listener lands on its own view
        LinearLayout right = (LinearLayout) bar.findViewById(R.id.right_layout);
        final List<String> clicks = new ArrayList<String>();
        bar.setBtnRightImage(R.drawable.ebei_switch_open, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clicks.add("image");
            }
        });
        bar.setBtnRightText("Save", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clicks.add("text");
            }
        });
        // After the XML text, the image and the new text, there are only two children: image at 0
        // and "Save" at 1. The XML "Edit" view does not remain as a third child.
        assertEquals(2, right.getChildCount());
        TextView text = (TextView) right.getChildAt(1);
        assertEquals("Save", text.getText().toString());
        text.performClick();
        right.getChildAt(0).performClick();
        // Clicking the text first and the image second gives [text, image], which shows each
        // listener sits on the view it was set with.
        assertEquals("[text, image]", clicks.toString());
        bar.cleanNavigationRightButton();
        bar.setBtnRightText("Add", null);
        // cleanNavigationRightButton empties the layout, so one text added afterwards (here with a
        // null listener) leaves exactly one child.
        assertEquals(1, right.getChildCount());

        bar.findViewById(R.id.btnBack).performClick();
        // The back button finishes the host activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void itemViewBindsItemAndWritesTypedTextBack() {
        CommonItemView fromXml = new CommonItemView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.item_title, "Name").addAttribute(R.attr.item_style, "edit").build());
        assertEquals("Name", fromXml.getTitle());
        assertEquals(View.VISIBLE, fromXml.findViewById(R.id.et_value).getVisibility());

        CommonItemView view = new CommonItemView(activity);
        CommonItem item = new CommonItem();
        item.setTitle("Phone");
        item.setItemStyle(CommonItemView.ItemStyle.EDIT);
        item.setHint("digits");
        view.setDetailItem(item);
        // Binding the same item a second time must leave the row working, and typing below still
        // has to reach that item.
        view.setDetailItem(item);
        final int[] watcherCalls = {0};
        view.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                watcherCalls[0]++;
            }
        });
        EditText edit = (EditText) view.findViewById(R.id.et_value);
        assertEquals("digits", edit.getHint().toString());
        // One setText must write "123" back into the bound item, and must fire the listener added
        // above exactly once.
        edit.setText("123");
        assertEquals("123", item.getValue());
        assertEquals("123", view.getValue());
        assertEquals(1, watcherCalls[0]);

        // BOOL switch flips and reports through the select listener
        final List<Boolean> selected = new ArrayList<Boolean>();
        // The same row is switched to the BOOL style. Its first click reports true, so the switch
        // starts unselected and each click flips it.
        view.setItemStyle(CommonItemView.ItemStyle.BOOL);
        view.setOnSelectListener(new CommonItemView.OnSelectListener() {
            @Override
            public void onSelect(boolean select) {
                selected.add(select);
            }
        });
        view.findViewById(R.id.iv_image).performClick();
        view.findViewById(R.id.iv_image).performClick();
        assertEquals("[true, false]", selected.toString());
    }

    @Test
    public void reusedEditRowShowsTheNewItemAndBuildsFromAnyContext() {
        // Built from the application context instead of an activity.
        CommonItemView view = new CommonItemView(RuntimeEnvironment.getApplication());
        CommonItem first = new CommonItem();
        first.setItemStyle(CommonItemView.ItemStyle.EDIT);
        first.setValue("Alice");
        view.setDetailItem(first);
        CommonItem second = new CommonItem();
        second.setItemStyle(CommonItemView.ItemStyle.EDIT);
        view.setDetailItem(second);
        // The second item has no value, so the row must show "" and not the stale "Alice". The
        // first item keeps its own value, so rebinding neither copies old text into the new item
        // nor clears the old one.
        assertEquals("", view.getValue());
        assertEquals("Alice", first.getValue());
        // Without a selection, the single-select position defaults to 0.
        assertEquals(0, view.getSelectSingleSelectPosition());
    }

    @Test
    public void alertDialogsShowAndDismiss() {
        CommonAlertDialog dialog = new CommonAlertDialog(activity);
        dialog.setTitle("Update");
        dialog.setMessage("New version");
        dialog.setCancelButtonVisible(false);
        // A plain Dialog shows synchronously, so no looper idle is needed before isShowing().
        ViewUtil.showAlertDialog(dialog);
        assertTrue(dialog.isShowing());
        assertEquals("New version", ((TextView) dialog.findViewById(R.id.tv_message)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.btn_cancel).getVisibility());
        // btn_ok dismisses the dialog even though no click listener was set on it.
        dialog.findViewById(R.id.btn_ok).performClick();
        assertFalse(dialog.isShowing());

        final List<String> clicks = new ArrayList<String>();
        // The fragment variant returns before its show transaction runs; getDialog() is only
        // usable after the idle at the next step.
        CommonAlertDialogFragment fragment = ViewUtil.showAlertDialog(activity, "Token", "Sign in again",
                new CommonAlertDialogFragment.OnBtnClickListener() {
                    @Override
                    public void onClick(View view, CommonAlertDialogFragment dialogFragment) {
                        clicks.add("ok");
                        dialogFragment.dismissAllowingStateLoss();
                    }
                }, null);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog shown = fragment.getDialog();
        assertTrue(shown.isShowing());
        assertEquals("Token", ((TextView) shown.findViewById(R.id.tv_title)).getText().toString());
        shown.findViewById(R.id.btn_ok).performClick();
        // The listener's dismissAllowingStateLoss is also a posted transaction, so the looper is
        // idled again before checking isShowing().
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[ok]", clicks.toString());
        assertFalse(fragment.isShowing());

        // With an empty title, the progress variant shows the progress view and hides the whole
        // button bar.
        CommonAlertDialogFragment progress = ViewUtil.showProgressDialog(activity, "", "Loading");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, progress.getDialog().findViewById(R.id.view_progress).getVisibility());
        assertEquals(View.GONE, progress.getDialog().findViewById(R.id.view_button).getVisibility());
    }

    @Test
    public void clonedAlertDialogKeepsItsButtonBarHidden() {
        CommonAlertDialogFragment dialog = new CommonAlertDialogFragment();
        dialog.setMessage("Door opened");
        dialog.setButtonVisible(false);
        // The clone is shown instead of the original, so the hidden button bar has to be copied by
        // getClone.
        CommonAlertDialogFragment clone = dialog.getClone();
        clone.show(activity.getSupportFragmentManager(), "clone");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, clone.getDialog().findViewById(R.id.view_button).getVisibility());
    }

    @Test
    public void actionSheetReportsOneBasedItem() {
        final List<Integer> picked = new ArrayList<Integer>();
        ActionSheetDialog.OnSheetItemClickListener listener = new ActionSheetDialog.OnSheetItemClickListener() {
            @Override
            public void onClick(int which) {
                picked.add(which);
            }
        };
        // builder() returns the dialog that the later calls use; items are added before show().
        ActionSheetDialog sheet = new ActionSheetDialog(activity).builder();
        sheet.setCancelable(true);
        sheet.addSheetItem("A", ActionSheetDialog.SheetItemColor.Blue, listener);
        sheet.addSheetItem("B", ActionSheetDialog.SheetItemColor.Blue, listener);
        sheet.show();
        // The sheet creates its Dialog internally, so the test reaches it through the last dialog
        // Robolectric recorded.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ViewGroup items = (ViewGroup) dialog.findViewById(R.id.lLayout_content);
        assertEquals(2, items.getChildCount());
        items.getChildAt(1).performClick();
        // Clicking child index 1 reports 2: the index passed to the listener is one-based. The
        // click also dismisses the sheet.
        assertEquals("[2]", picked.toString());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void badgeHidesAtZeroAndCapsAt99() {
        LinearLayout parent = new LinearLayout(activity);
        View target = new View(activity);
        parent.addView(target);
        QBadgeView badgeView = new QBadgeView(activity);
        badgeView.bindTarget(target).setGravityOffset(0, 0, false).setBadgeNumber(0);
        // bindTarget moves the target into a new container placed in the parent, so the target's
        // parent becomes that container and the container's parent is the original layout.
        assertTrue(target.getParent() != parent && ((View) target.getParent()).getParent() == parent);
        // A number of 0 hides the badge, so its width is 0.
        assertEquals(0f, badgeView.getBadgeViewWidth(), 0f);
        badgeView.setBadgeNumber(5);
        float one = badgeView.getBadgeViewWidth();
        badgeView.setBadgeNumber(120);
        float capped = badgeView.getBadgeViewWidth();
        badgeView.setBadgeNumber(9999);
        assertTrue(capped > one);
        // 120 and 9999 are both above 99 and draw the same capped text, so their widths match and
        // exceed the width for the single digit 5.
        assertEquals(capped, badgeView.getBadgeViewWidth(), 0f);
    }

    @Test
    public void pullToRefreshStartsAndCompletesRefresh() {
        PullToRefreshListView pull = new PullToRefreshListView(activity, null);
        // The list is attached as content view so that its posted work and layout run on the
        // activity.
        activity.setContentView(pull);
        final List<String> calls = new ArrayList<String>();
        pull.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                calls.add("down");
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                calls.add("up");
            }
        });
        assertNotNull(pull.getRefreshableView());
        // The refresh callback is delayed by 300 ms. The immediate idle below runs nothing, and
        // idleFor(300 ms) then moves the clock far enough to fire onPullDownToRefresh once.
        pull.doPullRefreshing(false, 300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[]", calls.toString());
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        assertEquals("[down]", calls.toString());
        assertTrue(pull.isPullRefreshing());
        TextView hint = (TextView) pull.findViewById(R.id.pull_to_refresh_header_hint_textview);
        // While refreshing, the header hint shows the loading string.
        assertEquals(activity.getString(R.string.ebei_pull_to_refresh_header_hint_loading), hint.getText().toString());
        pull.onPullDownRefreshComplete();
        assertFalse(pull.isPullRefreshing());

        // scroll load: reaching the list end while idle loads more, once until completed
        pull.setScrollLoadEnabled(true);
        // The list is empty, so it is already at its end, and an idle scroll state starts a
        // pull-up load.
        pull.onScrollStateChanged(pull.getRefreshableView(), AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // This second idle event is the one that must not add another "up" while the first load is
        // still running.
        pull.onScrollStateChanged(pull.getRefreshableView(), AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        assertEquals("[down, up]", calls.toString());
        pull.onPullUpRefreshComplete();
        // Once completed, loading is cleared, and a later idle event at the list end could load
        // again.
        assertFalse(pull.isPullLoading());
    }
}
