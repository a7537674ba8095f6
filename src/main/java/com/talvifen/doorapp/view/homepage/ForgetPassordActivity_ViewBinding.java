package com.talvifen.doorapp.view.homepage;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.talvifen.doorapp.R;

public class ForgetPassordActivity_ViewBinding implements Unbinder {
  private ForgetPassordActivity target;

  private View btnGetSecurityCodeView;
  private View btnSubmitView;

  public ForgetPassordActivity_ViewBinding(ForgetPassordActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public ForgetPassordActivity_ViewBinding(final ForgetPassordActivity target, View source) {
    this.target = target;

    View view;
    target.etUserName = Utils.findRequiredViewAsType(source, R.id.etUserName, "field 'etUserName'", EditText.class);
    target.etSecurityCode = Utils.findRequiredViewAsType(source, R.id.etSecurityCode, "field 'etSecurityCode'", EditText.class);
    target.etPassword = Utils.findRequiredViewAsType(source, R.id.etPassword, "field 'etPassword'", EditText.class);
    target.etPasswordAgain = Utils.findRequiredViewAsType(source, R.id.etPasswordAgain, "field 'etPasswordAgain'", EditText.class);
    view = Utils.findRequiredView(source, R.id.btnGetSecurityCode, "field 'btnGetSecurityCode' and method 'onClick'");
    target.btnGetSecurityCode = Utils.castView(view, R.id.btnGetSecurityCode, "field 'btnGetSecurityCode'", TextView.class);
    btnGetSecurityCodeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btnSubmit, "field 'btnSubmit' and method 'onClick'");
    target.btnSubmit = Utils.castView(view, R.id.btnSubmit, "field 'btnSubmit'", TextView.class);
    btnSubmitView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
  }

  @Override
  public void unbind() {
    ForgetPassordActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.etUserName = null;
    target.etSecurityCode = null;
    target.etPassword = null;
    target.etPasswordAgain = null;
    target.btnGetSecurityCode = null;
    target.btnSubmit = null;

    btnGetSecurityCodeView.setOnClickListener(null);
    btnGetSecurityCodeView = null;
    btnSubmitView.setOnClickListener(null);
    btnSubmitView = null;
  }
}
