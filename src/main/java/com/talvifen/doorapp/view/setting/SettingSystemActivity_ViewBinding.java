/*
 * Connects SettingSystemActivity to its layout: the constructor looks up the title bar and content
 * container by id, assigns them to the activity's fields, and routes logout-button clicks to the
 * activity's onClick. unbind clears those fields and the listener and may run only once.
 */
package com.talvifen.doorapp.view.setting;

import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.talvifen.doorapp.R;
import com.talvifen.library.ui.CommonTitleBar;

public class SettingSystemActivity_ViewBinding implements Unbinder {
  private SettingSystemActivity target;

  private View btnLogoutView;

  public SettingSystemActivity_ViewBinding(SettingSystemActivity target) {
    // Uses the window's decor view as the root in which the ids are searched.
    this(target, target.getWindow().getDecorView());
  }

  public SettingSystemActivity_ViewBinding(final SettingSystemActivity target, View source) {
    this.target = target;

    target.mTitleBarView = Utils.findRequiredViewAsType(source, R.id.view_title, "field 'mTitleBarView'", CommonTitleBar.class);
    target.viewContent = Utils.findRequiredViewAsType(source, R.id.view_content, "field 'viewContent'", LinearLayout.class);
    View view;
    view = Utils.findRequiredView(source, R.id.btn_logout, "method 'onClick'");
    btnLogoutView = view;
    // DebouncingOnClickListener drops rapid repeat taps, so a burst of taps reaches onClick once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
  }

  @Override
  public void unbind() {
    SettingSystemActivity target = this.target;
    // A second unbind call throws, because the first one cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTitleBarView = null;
    target.viewContent = null;

    btnLogoutView.setOnClickListener(null);
    btnLogoutView = null;
  }
}
