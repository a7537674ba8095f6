/*
 * Dialog operations available to callbacks: dismissing, showing by manager or transaction, reading
 * the tag and Dialog, and attaching extras.
 */
package com.talvifen.library.ui.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

public interface DialogFragmentInterface {

  void dismiss();
  void dismissAllowingStateLoss();

  DialogFragmentInterface setExtra(Bundle extra);
  Bundle getExtra();

  String getTag();

  Dialog getDialog();

  void show(FragmentManager manager, String tag);
  int show(FragmentTransaction transaction, String tag);
  
}
