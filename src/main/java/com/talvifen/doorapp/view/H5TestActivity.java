/*
 * A form screen that takes a typed page address and opens it in CordovaBaseActivity with title
 * loading turned on.
 */
package com.talvifen.doorapp.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.talvifen.doorapp.R;
import com.talvifen.library.ui.CommonTitleBar;
import com.talvifen.library.util.StringUtil;

/**
 * Hidden H5 test page (hold the H5 title bar still for 5 s): opens any page address in the H5 container.
 */
public class H5TestActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ebei_activity_h5_test);
        CommonTitleBar titleBar = (CommonTitleBar) findViewById(R.id.view_title);
        titleBar.setTitle(getString(R.string.ebei_h5_test_open));
        // Declared final so that the click listener below can read the current text when the
        // button is tapped.
        final EditText etUrl = (EditText) findViewById(R.id.et_url);
        findViewById(R.id.btn_open).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Whitespace is trimmed before the check, so input made only of spaces counts as
                // empty and is ignored.
                String url = etUrl.getText().toString().trim();
                if (StringUtil.isStringNullOrEmpty(url)) {
                    return;
                }
                Intent intent = new Intent(H5TestActivity.this, CordovaBaseActivity.class);
                // These two extras are what CordovaBaseActivity receives: the address to load and
                // a flag set to true.
                intent.putExtra("url", url);
                intent.putExtra("isLoadTitle", true);
                startActivity(intent);
            }
        });
    }
}
