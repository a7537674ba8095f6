/*
 * Binds CordovaBaseActivity's title bar and web view with ButterKnife and clears both again on
 * unbind. Each view is looked up by id under a root view and cast to its field's type.
 */
package com.talvifen.doorapp.view;

import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talvifen.doorapp.R;
import com.talvifen.library.ui.CommonTitleBar;

import org.jeremyup.cordova.x5engine.X5WebView;

public class CordovaBaseActivity_ViewBinding implements Unbinder {
  private CordovaBaseActivity target;

  @UiThread
  public CordovaBaseActivity_ViewBinding(CordovaBaseActivity target) {
    // Uses the window's decor view as the root, so both ids are searched across the whole screen.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public CordovaBaseActivity_ViewBinding(CordovaBaseActivity target, View source) {
    this.target = target;

    // findRequiredViewAsType fails with an exception naming the field if the id is missing or the
    // view has another type.
    target.mTitleBar = Utils.findRequiredViewAsType(source, R.id.view_title, "field 'mTitleBar'", CommonTitleBar.class);
    target.webView = Utils.findRequiredViewAsType(source, R.id.webView, "field 'webView'", X5WebView.class);
  }

  @Override
  public void unbind() {
    CordovaBaseActivity target = this.target;
    // unbind may run only once; a second call throws because the target has already been cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTitleBar = null;
    target.webView = null;
  }
}
