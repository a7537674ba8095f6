/*
 * Looks up SettingActivity's five view fields by id and assigns them. unbind clears them once. No
 * click listeners are set here, because SettingActivity attaches its own listener to the rows it
 * builds.
 */
package com.talvifen.doorapp.view.setting;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talvifen.doorapp.R;
import com.talvifen.doorapp.view.customviews.CircleImageView;
import com.talvifen.library.ui.CommonTitleBar;

public class SettingActivity_ViewBinding implements Unbinder {
  private SettingActivity target;

  public SettingActivity_ViewBinding(SettingActivity target) {
    // Searches the decor view, so the content layout must already be set.
    this(target, target.getWindow().getDecorView());
  }

  public SettingActivity_ViewBinding(SettingActivity target, View source) {
    this.target = target;

    // A missing id or a view of another type throws at once rather than leaving the field null.
    target.mTitleBarView = Utils.findRequiredViewAsType(source, R.id.view_title, "field 'mTitleBarView'", CommonTitleBar.class);
    target.viewPortraits = Utils.findRequiredViewAsType(source, R.id.view_portraits, "field 'viewPortraits'", CircleImageView.class);
    target.tvName = Utils.findRequiredViewAsType(source, R.id.tv_name, "field 'tvName'", TextView.class);
    target.tvRange = Utils.findRequiredViewAsType(source, R.id.tv_range, "field 'tvRange'", TextView.class);
    target.viewContent = Utils.findRequiredViewAsType(source, R.id.view_content, "field 'viewContent'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    SettingActivity target = this.target;
    // The first unbind clears target, so calling it again throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTitleBarView = null;
    target.viewPortraits = null;
    target.tvName = null;
    target.tvRange = null;
    target.viewContent = null;
  }
}
