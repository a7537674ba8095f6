/*
 * Generated ButterKnife binding that looks up the title text, title bar and list view by id,
 * assigns them to AppManageActivity's fields, and sets them back to null on unbind.
 */
package com.talvifen.doorapp.view.setting;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talvifen.doorapp.R;
import com.talvifen.library.ui.CommonTitleBar;

public class AppManageActivity_ViewBinding implements Unbinder {
  private AppManageActivity target;

  public AppManageActivity_ViewBinding(AppManageActivity target) {
    // Uses the window's decor view as the root for the id lookups.
    this(target, target.getWindow().getDecorView());
  }

  public AppManageActivity_ViewBinding(AppManageActivity target, View source) {
    this.target = target;

    target.mTitleView = Utils.findRequiredViewAsType(source, R.id.tvTitle, "field 'mTitleView'", TextView.class);
    target.mTitleBarView = Utils.findRequiredViewAsType(source, R.id.view_title, "field 'mTitleBarView'", CommonTitleBar.class);
    target.mListView = Utils.findRequiredViewAsType(source, R.id.listView, "field 'mListView'", ListView.class);
  }

  @Override
  public void unbind() {
    AppManageActivity target = this.target;
    // A second unbind throws because target was already cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTitleView = null;
    target.mTitleBarView = null;
    target.mListView = null;
  }
}
