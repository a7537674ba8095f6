/*
 * Binds LoginActivity's login, guide page, advertisement and progress views with ButterKnife and
 * wires six clickable views to the activity's one onClick method. Each clickable view is also kept
 * in a field here, so unbind can remove its listener after the activity's fields are set to null.
 * The two-argument constructor does all the work; the one-argument form searches from the window's
 * decor view.
 */
package com.talvifen.doorapp.view.homepage;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.daimajia.numberprogressbar.NumberProgressBar;
import com.talvifen.doorapp.R;

import me.relex.circleindicator.CircleIndicator;

public class LoginActivity_ViewBinding implements Unbinder {
  private LoginActivity target;

  /**
   * There is one stored view per click binding, six in all, each cleared together with its
   * listener in unbind.
   */
  private View btnLoginView;

  private View timeCountTextView;

  private View advertisementImageView;

  private View btnLoginWXView;

  private View tvForgetPasswordView;

  private View tvRegisterView;

  public LoginActivity_ViewBinding(LoginActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public LoginActivity_ViewBinding(final LoginActivity target, View source) {
    this.target = target;

    View view;
    // The view is looked up once for both the listener and the typed field; castView throws if it
    // is not a TextView.
    view = Utils.findRequiredView(source, R.id.btnLogin, "field 'btnLogin' and method 'onClick'");
    target.btnLogin = Utils.castView(view, R.id.btnLogin, "field 'btnLogin'", TextView.class);
    btnLoginView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // Every click binding calls the same onClick, so the activity tells them apart by the view
        // passed in.
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.timeCountText, "field 'mTimeCountText' and method 'onClick'");
    target.mTimeCountText = Utils.castView(view, R.id.timeCountText, "field 'mTimeCountText'", TextView.class);
    timeCountTextView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    target.loginFrame = Utils.findRequiredViewAsType(source, R.id.loginFrame, "field 'loginFrame'", RelativeLayout.class);
    target.etUserName = Utils.findRequiredViewAsType(source, R.id.etUserName, "field 'etUserName'", EditText.class);
    target.etPassword = Utils.findRequiredViewAsType(source, R.id.etPassword, "field 'etPassword'", EditText.class);
    target.viewpager = Utils.findRequiredViewAsType(source, R.id.viewpager, "field 'viewpager'", ViewPager.class);
    target.indicator = Utils.findRequiredViewAsType(source, R.id.indicator, "field 'indicator'", CircleIndicator.class);
    target.guidePage = Utils.findRequiredViewAsType(source, R.id.guidePage, "field 'guidePage'", RelativeLayout.class);
    // welcomeView and mAdvertisementView are bound as plain View, with no cast.
    target.welcomeView = Utils.findRequiredView(source, R.id.welcomeView, "field 'welcomeView'");
    target.mAdvertisementView = Utils.findRequiredView(source, R.id.advertisementView, "field 'mAdvertisementView'");
    view = Utils.findRequiredView(source, R.id.advertisementImage, "field 'mAdvertisementImage' and method 'onClick'");
    target.mAdvertisementImage = Utils.castView(view, R.id.advertisementImage, "field 'mAdvertisementImage'", ImageView.class);
    advertisementImageView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    target.llProgress = Utils.findRequiredViewAsType(source, R.id.llProgress, "field 'llProgress'", LinearLayout.class);
    target.pbProgress = Utils.findRequiredViewAsType(source, R.id.pbProgress, "field 'pbProgress'", NumberProgressBar.class);
    target.tvProgress = Utils.findRequiredViewAsType(source, R.id.tvProgress, "field 'tvProgress'", TextView.class);
    target.tvMallProgress = Utils.findRequiredViewAsType(source, R.id.tvMallProgress, "field 'tvMallProgress'", TextView.class);
    // btnLoginWX, tvForgetPassword and tvRegister have no activity field; they exist here only to
    // carry the click listener.
    view = Utils.findRequiredView(source, R.id.btnLoginWX, "method 'onClick'");
    btnLoginWXView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.tvForgetPassword, "method 'onClick'");
    tvForgetPasswordView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.tvRegister, "method 'onClick'");
    tvRegisterView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
  }

  @Override
  public void unbind() {
    LoginActivity target = this.target;
    // Fails with an exception if the bindings were already cleared by an earlier unbind.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // All fifteen view fields are set to null so the activity no longer holds its views.
    target.btnLogin = null;
    target.mTimeCountText = null;
    target.loginFrame = null;
    target.etUserName = null;
    target.etPassword = null;
    target.viewpager = null;
    target.indicator = null;
    target.guidePage = null;
    target.welcomeView = null;
    target.mAdvertisementView = null;
    target.mAdvertisementImage = null;
    target.llProgress = null;
    target.pbProgress = null;
    target.tvProgress = null;
    target.tvMallProgress = null;

    // The six stored views drop their listeners, which hold the activity, and are then released.
    btnLoginView.setOnClickListener(null);
    btnLoginView = null;
    timeCountTextView.setOnClickListener(null);
    timeCountTextView = null;
    advertisementImageView.setOnClickListener(null);
    advertisementImageView = null;
    btnLoginWXView.setOnClickListener(null);
    btnLoginWXView = null;
    tvForgetPasswordView.setOnClickListener(null);
    tvForgetPasswordView = null;
    tvRegisterView.setOnClickListener(null);
    tvRegisterView = null;
  }
}
