/*
 * Runs when the user presses the dialog's positive button.
 */
package com.dalriren.unity.localdialog;

public interface OnAcceptCallback {
    void onAccept();
}
