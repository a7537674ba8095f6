/*
 * Dialog modes; CommonAlertDialogFragment switches its layout and theme on these values.
 */
package com.talvifen.library.ui.dialog;

public enum DialogStyle {
    ALERT, PROGRESS, PROGRESS_BAR, SELECT, LIST, CUSTOM
}
