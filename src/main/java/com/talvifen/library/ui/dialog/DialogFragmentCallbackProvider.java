/*
 * Lets an object expose the DialogFragmentCallback that dialog events should go to.
 */
package com.talvifen.library.ui.dialog;

public interface DialogFragmentCallbackProvider {

  DialogFragmentCallback getDialogFragmentCallback();

}
