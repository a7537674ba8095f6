/*
 * Hosts the media recorder screen as a full-screen, portrait, keep-screen-on activity whose
 * content is a MediaRecorderFragment in the media container.
 */
package com.talvifen.camera;

import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.talvifen.doorapp.R;

public class MediaRecorderActivity extends FragmentActivity  {
	@Override
	public void onCreate(Bundle bundle) {
		// On a first launch there is no saved state, so a fresh bundle is made to carry the
		// IS_FIT_STATUS_BAR flag into super.onCreate.
		if (bundle == null) {
			bundle = new Bundle();
		}
		bundle.putBoolean("IS_FIT_STATUS_BAR",false);
		super.onCreate(bundle);
		Window window = getWindow();
		// The window hides the status bar, stays in portrait and keeps the screen on for as long
		// as this activity is shown.
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		window.setFormat(PixelFormat.TRANSLUCENT);
		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.ebei_activity_media);
		// The bottom bar is hidden and the recorder fragment is added unless a recreated activity
		// already has it restored in the container.
		findViewById(R.id.view_bottom).setVisibility(View.GONE);
		Fragment mediaRecorderFragment = new MediaRecorderFragment();
		FragmentManager fragmentManager = getSupportFragmentManager();
		if (fragmentManager.findFragmentById(R.id.media_container) == null) {
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.add(R.id.media_container, mediaRecorderFragment);
			fragmentTransaction.commit();
		}
	}
	
}
