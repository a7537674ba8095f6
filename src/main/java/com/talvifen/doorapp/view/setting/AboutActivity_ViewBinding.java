/*
 * Links AboutActivity's two view fields to R.id.iv_QRCode and R.id.tv_version, found under a
 * source view, and sets them back to null on unbind. Each lookup throws if the id is missing or
 * the view is of another type.
 */
package com.talvifen.doorapp.view.setting;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talvifen.doorapp.R;

public class AboutActivity_ViewBinding implements Unbinder {
	private AboutActivity target;

	public AboutActivity_ViewBinding(AboutActivity target) {
		// The window's decor view is used as the lookup root, so the content view must already be
		// set.
		this(target, target.getWindow().getDecorView());
	}

	public AboutActivity_ViewBinding(AboutActivity target, View source) {
		this.target = target;

		target.qrcCodeImage = Utils.findRequiredViewAsType(source,
				R.id.iv_QRCode,"field 'qrcCodeImage'",ImageView.class);
		target.versionText=Utils.findRequiredViewAsType(source,
				R.id.tv_version, "field 'versionText'", TextView.class);
	}

	@Override
	public void unbind() {
		AboutActivity target = this.target;
		// A second unbind throws, because the first unbind sets target to null.
		if (target == null) {
			throw new IllegalStateException("Bindings already cleared.");
		}
		this.target = null;
		target.qrcCodeImage = null;
		target.versionText=null;
	}
}
