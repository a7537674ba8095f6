/*
 * Builds an about screen. It shows the app's version name and a square QR code image that encodes
 * a fixed download address, and the image is written to a file in the app cache directory.
 */
package com.talvifen.doorapp.view.setting;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.talvifen.doorapp.R;
import com.talvifen.doorapp.util.PublicUtil;
import com.talvifen.doorapp.view.BaseActivity;
import com.talvifen.library.util.CommonUtil;
import com.talvifen.library.util.VersionUtil;
import com.talvifen.library.util.ViewUtil;

public class AboutActivity extends BaseActivity {

    /**
     * These fields are package-private because AboutActivity_ViewBinding assigns them directly.
     * They stay null until ButterKnife.bind runs.
     */
    ImageView qrcCodeImage;

    TextView versionText;

    private Bitmap qrcBitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ebei_activity_about);
        // Binding must come after setContentView, so the views exist, and before initView, which
        // dereferences them.
        ButterKnife.bind(this);
        initView();
    }

    private void initView() {
        versionText.setText("当前版本：" + VersionUtil.getVersionName(this));
        int w = ViewUtil.dp2px(this, 100.0F);
        qrcBitmap = PublicUtil.createQRImage("http://downloads.example/ios/app/download.html", w, w,
                null, CommonUtil.getCacheFile(this) + "/QRCode_IOS" + ".jpg");
        // createQRImage may return null, and in that case the image view keeps whatever it showed
        // before.
        if (qrcBitmap != null) {
            qrcCodeImage.setImageBitmap(qrcBitmap);
        }
    }

}
