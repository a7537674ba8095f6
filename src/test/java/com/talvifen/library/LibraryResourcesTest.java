/*
 * Checks that each fixed id in the library's R resolves, through the test application's Resources,
 * to the expected entry name. It also checks one styleable slot and one string value. The ids and
 * the names are paired by position in two arrays, and a single loop compares them.
 */
package com.talvifen.library;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The given library R holds fixed ids; public.xml must pin the built resources to them.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryResourcesTest {

    @Test
    public void libraryIdsNameTheirResources() {
        // The Robolectric application's Resources reads the merged resource table, so the ids are
        // checked against the resources that were actually built.
        Resources res = RuntimeEnvironment.getApplication().getResources();
        // This array and names below are parallel: entry i here must be named names[i]. Adding a
        // resource to only one array shifts every later pair, or overruns names in the loop.
        int[] ids = {R.attr.titleText, R.attr.item_style, R.attr.civ_fill_color, R.bool.abc_action_bar_embed_tabs,
                R.color.ebei_common_mainui, R.color.ebei_white, R.dimen.ebei_title_bar_image_size,
                R.drawable.ebei_switch_open, R.drawable.ebei_dialog_btn_bg_right_selector, R.id.btnBack, R.id.view_content,
                R.id.title, R.integer.status_bar_notification_info_maxnum, R.layout.ebei_view_common_title_bar,
                R.layout.ebei_view_message_dialog, R.string.ebei_common_item_style_edit, R.string.ebei_cancel,
                R.style.EbeiCustomDimDialog, R.style.EbeiActionSheetDialogStyle};
        String[] names = {"titleText", "item_style", "civ_fill_color", "abc_action_bar_embed_tabs",
                "ebei_common_mainui", "ebei_white", "ebei_title_bar_image_size",
                "ebei_switch_open", "ebei_dialog_btn_bg_right_selector", "btnBack", "view_content",
                "title", "status_bar_notification_info_maxnum", "ebei_view_common_title_bar",
                "ebei_view_message_dialog", "ebei_common_item_style_edit", "ebei_cancel",
                "EbeiCustomDimDialog", "EbeiActionSheetDialogStyle"};
        for (int i = 0; i < ids.length; i++) {
            // getResourceEntryName returns the bare entry name, without package or type, so
            // "btnBack" rather than a qualified name. An id that is missing from the table throws
            // instead of failing the assertion.
            assertEquals(names[i], res.getResourceEntryName(ids[i]));
        }
        // The styleable array holds attr ids, and the EbeiTopbar_titleText index must select the
        // same id as R.attr.titleText.
        assertEquals(R.styleable.EbeiTopbar[R.styleable.EbeiTopbar_titleText], R.attr.titleText);
        assertEquals("edit", res.getString(R.string.ebei_common_item_style_edit));
    }
}
