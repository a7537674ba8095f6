/*
 * Connects UserInfoCompleteActivity's four EditText fields and its submit button from a root view,
 * and forwards debounced submit clicks to the activity's onClick. unbind clears those fields and
 * the submit listener, and it may run only once.
 */
package com.talvifen.doorapp.view.homepage;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.talvifen.doorapp.R;

public class UserInfoCompleteActivity_ViewBinding implements Unbinder {
  private UserInfoCompleteActivity target;

  private View view2131296328;

  /**
   * Uses the window's decor view as the root, so setContentView must run before this.
   */
  public UserInfoCompleteActivity_ViewBinding(UserInfoCompleteActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public UserInfoCompleteActivity_ViewBinding(final UserInfoCompleteActivity target, View source) {
    this.target = target;

    View view;
    target.etFullName = Utils.findRequiredViewAsType(source, R.id.etFullName, "field 'etFullName'", EditText.class);
    target.etNickName = Utils.findRequiredViewAsType(source, R.id.etNickName, "field 'etNickName'", EditText.class);
    target.etPassword = Utils.findRequiredViewAsType(source, R.id.etPassword, "field 'etPassword'", EditText.class);
    target.etPasswordAgain = Utils.findRequiredViewAsType(source, R.id.etPasswordAgain, "field 'etPasswordAgain'", EditText.class);
    // The submit view is stored as a TextView field and also kept in view2131296328, so unbind can
    // detach its listener.
    view = Utils.findRequiredView(source, R.id.btnSubmit, "field 'btnSubmit' and method 'onClick'");
    target.btnSubmit = Utils.castView(view, R.id.btnSubmit, "field 'btnSubmit'", TextView.class);
    view2131296328 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
  }

  @Override
  public void unbind() {
    UserInfoCompleteActivity target = this.target;
    // target is set to null on the first unbind, so a repeated call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.etFullName = null;
    target.etNickName = null;
    target.etPassword = null;
    target.etPasswordAgain = null;
    target.btnSubmit = null;

    view2131296328.setOnClickListener(null);
    view2131296328 = null;
  }
}
