/*
 * Declares the events a dialog fragment reports to its owner: show, dismiss and cancel; the three
 * buttons; item, single-choice and multi-choice clicks; key events; and values chosen with number,
 * string, date and time pickers. Each call receives the DialogFragmentInterface that raised it.
 * The owner also supplies content through it: a list adapter, a custom title view and a body view.
 */
package com.talvifen.library.ui.dialog;

import android.view.KeyEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ListAdapter;
import android.widget.NumberPicker;
import android.widget.TimePicker;

public interface DialogFragmentCallback {

  void onDismiss(DialogFragmentInterface dialog);

  void onCancel(DialogFragmentInterface dialog);

  void onShow(DialogFragmentInterface dialog);

  void onClickPositive(DialogFragmentInterface dialog);

  void onClickNegative(DialogFragmentInterface dialog);

  void onClickNeutral(DialogFragmentInterface dialog);

  void onItemClick(DialogFragmentInterface dialog, int which);

  void onSingleChoiceClick(DialogFragmentInterface dialog, int which);

  void onMultiChoiceClick(DialogFragmentInterface dialog, int which, boolean isChecked);

  ListAdapter getAdapter(DialogFragmentInterface dialog);

  View getCustomTitle(DialogFragmentInterface dialog);

  View getView(DialogFragmentInterface dialogFragment);

  boolean onKey(DialogFragmentInterface dialog, int keyCode, KeyEvent keyEvent);

  void onNumberSet(DialogFragmentInterface dialog, NumberPicker picker, int number);

  void onStringSet(DialogFragmentInterface dialog, StringPicker picker, String string);

  void onDateSet(DialogFragmentInterface dialog, DatePicker picker, int year, int month, int day);

  void onTimeSet(DialogFragmentInterface dialog, TimePicker picker, int hour, int minuteOfHour);

}
