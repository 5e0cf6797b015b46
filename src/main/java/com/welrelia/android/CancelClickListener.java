/*
 * Handles the download dialog's Cancel button: closes the dialog and restores the main screen.
 * fetchState stays as it is, but no retry is pending once the dialog has opened.
 */
package com.welrelia.android;

import android.content.DialogInterface;
import android.view.View;

class CancelClickListener implements DialogInterface.OnClickListener {

    final DownloadDialogRunnable runnable;

    public CancelClickListener(DownloadDialogRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        runnable.handler.activity.downloadButton.setEnabled(true);
        runnable.handler.activity.progressLayout.setVisibility(View.GONE);
    }
}
