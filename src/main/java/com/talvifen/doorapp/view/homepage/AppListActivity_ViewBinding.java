/*
 * Binds the three @BindView fields of AppListActivity to views found by id under a source view,
 * and clears them again on unbind.
 */
package com.talvifen.doorapp.view.homepage;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talvifen.doorapp.R;
import com.talvifen.library.ui.CommonTitleBar;
import com.talvifen.library.ui.pulltorefresh.PullToRefreshListView;

public class AppListActivity_ViewBinding implements Unbinder {
  private AppListActivity target;

  public AppListActivity_ViewBinding(AppListActivity target) {
    // The activity form searches the whole window through its decor view.
    this(target, target.getWindow().getDecorView());
  }

  public AppListActivity_ViewBinding(AppListActivity target, View source) {
    this.target = target;

    // findRequiredViewAsType fails if the id is absent or the view has another type, and names the
    // quoted field in that error.
    target.mTitleView = Utils.findRequiredViewAsType(source, R.id.tvTitle, "field 'mTitleView'", TextView.class);
    target.mTitleBarView = Utils.findRequiredViewAsType(source, R.id.view_title, "field 'mTitleBarView'", CommonTitleBar.class);
    target.mPullToRefreshView = Utils.findRequiredViewAsType(source, R.id.listView, "field 'mPullToRefreshView'", PullToRefreshListView.class);
  }

  @Override
  public void unbind() {
    AppListActivity target = this.target;
    // A second unbind fails fast, since target is nulled on the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTitleView = null;
    target.mTitleBarView = null;
    target.mPullToRefreshView = null;
  }
}
