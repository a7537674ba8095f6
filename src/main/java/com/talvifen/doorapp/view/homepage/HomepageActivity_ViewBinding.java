/*
 * Binds HomepageActivity's title text, progress view, back button and bottom bar with ButterKnife
 * and routes back-button clicks to onBtnBackClick. The back button is kept in btnBackView so that
 * unbind can remove its listener after the target fields are cleared.
 */
package com.talvifen.doorapp.view.homepage;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.talvifen.doorapp.R;

public class HomepageActivity_ViewBinding implements Unbinder {
  private HomepageActivity target;

  /**
   * Kept apart from the target so that its click listener can still be removed after the target
   * has been released.
   */
  private View btnBackView;

  public HomepageActivity_ViewBinding(HomepageActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public HomepageActivity_ViewBinding(final HomepageActivity target, View source) {
    this.target = target;

    View view;
    target.mTvTitle = Utils.findRequiredViewAsType(source, R.id.tvTitle, "field 'mTvTitle'", TextView.class);
    target.mTitleProgressBar = Utils.findRequiredView(source, R.id.pgTitleBar, "field 'mTitleProgressBar'");
    // The same view fills the btnBack field and gets the click handler; the message names both,
    // for the error thrown if the id is missing.
    view = Utils.findRequiredView(source, R.id.btnBack, "field 'btnBack' and method 'onBtnBackClick'");
    target.btnBack = view;
    btnBackView = view;
    // DebouncingOnClickListener filters out rapid repeat clicks before it calls doClick.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBtnBackClick(p0);
      }
    });
    target.mBottomView = Utils.findRequiredViewAsType(source, R.id.bottomView, "field 'mBottomView'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    HomepageActivity target = this.target;
    // A second unbind throws instead of doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTvTitle = null;
    target.mTitleProgressBar = null;
    target.btnBack = null;
    target.mBottomView = null;

    // Removing the listener drops the view's reference to the activity through the anonymous
    // listener.
    btnBackView.setOnClickListener(null);
    btnBackView = null;
  }
}
