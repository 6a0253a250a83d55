/*
 * Closes the pre-Lollipop limitation dialog when its button is pressed, by dismissing the dialog
 * held in MainActivity's introDialog field.
 */
package com.Qualavio.controlcenter;

import android.content.DialogInterface;

final class DismissDialogListener implements DialogInterface.OnClickListener {
    final MainActivity activity;

    DismissDialogListener(MainActivity mainActivity) {
        activity = mainActivity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.introDialog.dismiss();
    }
}
