/*
 * Fills MessageActivity's title bar and pull-to-refresh fields from a view tree, and clears them
 * again in unbind. The one-argument constructor searches the window's decor view.
 * findRequiredViewAsType fails if either id is missing or has the wrong type.
 */
package com.talvifen.doorapp.view;

import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talvifen.doorapp.R;
import com.talvifen.library.ui.CommonTitleBar;
import com.talvifen.library.ui.pulltorefresh.PullToRefreshListView;

public class MessageActivity_ViewBinding implements Unbinder {
  private MessageActivity target;

  @UiThread
  public MessageActivity_ViewBinding(MessageActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public MessageActivity_ViewBinding(MessageActivity target, View source) {
    this.target = target;

    target.mTitleBarView = Utils.findRequiredViewAsType(source, R.id.view_title, "field 'mTitleBarView'", CommonTitleBar.class);
    target.mPullToRefreshView = Utils.findRequiredViewAsType(source, R.id.listView, "field 'mPullToRefreshView'", PullToRefreshListView.class);
  }

  @Override
  public void unbind() {
    MessageActivity target = this.target;
    // unbind works once; a second call throws because target is already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTitleBarView = null;
    target.mPullToRefreshView = null;
  }
}
