/*
 * Connects a RegisterActivity to its layout. The constructor finds seven views in the given root
 * and stores them in the activity's fields. It also attaches a DebouncingOnClickListener to the
 * security-code button, the submit button and the protocol text, and each one forwards the click
 * to target.onClick. The three clicked views are kept in fields so unbind can detach their
 * listeners. Once unbind runs, the activity's view fields are null and a further unbind throws.
 */
package com.talvifen.doorapp.view.homepage;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.talvifen.doorapp.R;

public class RegisterActivity_ViewBinding implements Unbinder {
  private RegisterActivity target;

  /**
   * Holds the btnSubmit view so unbind can remove its listener; view2131296321 and view2131296838
   * do the same for btnGetSecurityCode and tvProtocol.
   */
  private View view2131296328;

  private View view2131296321;

  private View view2131296838;

  /**
   * Searches the window's decor view, so the activity's content view must already be set when this
   * runs.
   */
  public RegisterActivity_ViewBinding(RegisterActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public RegisterActivity_ViewBinding(final RegisterActivity target, View source) {
    this.target = target;

    View view;
    target.etUserName = Utils.findRequiredViewAsType(source, R.id.etUserName, "field 'etUserName'", EditText.class);
    target.etSecurityCode = Utils.findRequiredViewAsType(source, R.id.etSecurityCode, "field 'etSecurityCode'", EditText.class);
    target.etInviteCode = Utils.findRequiredViewAsType(source, R.id.etInviteCode, "field 'etInviteCode'", EditText.class);
    target.ckProtocol = Utils.findRequiredViewAsType(source, R.id.ckProtocol, "field 'ckProtocol'", CheckBox.class);
    // findRequiredView fails with this description if the id is absent. The result is cast to
    // TextView for the field but kept as a plain View for the listener.
    view = Utils.findRequiredView(source, R.id.btnGetSecurityCode, "field 'btnGetSecurityCode' and method 'onClick'");
    target.btnGetSecurityCode = Utils.castView(view, R.id.btnGetSecurityCode, "field 'btnGetSecurityCode'", TextView.class);
    view2131296321 = view;
    // Each listener passes the clicked view on, so one onClick method serves all three views.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btnSubmit, "field 'btnSubmit' and method 'onClick'");
    target.btnSubmit = Utils.castView(view, R.id.btnSubmit, "field 'btnSubmit'", TextView.class);
    view2131296328 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    target.llInviteCode = Utils.findRequiredViewAsType(source, R.id.ll_invite_code, "field 'llInviteCode'", LinearLayout.class);
    // tvProtocol only gets a listener; the activity has no field for it.
    view = Utils.findRequiredView(source, R.id.tvProtocol, "method 'onClick'");
    view2131296838 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
  }

  @Override
  public void unbind() {
    RegisterActivity target = this.target;
    // target is set to null on the first unbind, so a second call throws instead of clearing
    // twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.etUserName = null;
    target.etSecurityCode = null;
    target.etInviteCode = null;
    target.ckProtocol = null;
    target.btnGetSecurityCode = null;
    target.btnSubmit = null;
    target.llInviteCode = null;

    // Detaching the listeners stops the anonymous classes, which capture the activity, from
    // calling it after unbind.
    view2131296321.setOnClickListener(null);
    view2131296321 = null;
    view2131296328.setOnClickListener(null);
    view2131296328 = null;
    view2131296838.setOnClickListener(null);
    view2131296838 = null;
  }
}
