/*
 * Hands the probed URL to another app through an ACTION_VIEW intent, or shows an error when no app
 * can take it. In both cases it then restores the main screen and closes the dialog.
 */
package com.welrelia.android;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

class ExternalOpenClickListener implements View.OnClickListener {

    final DownloadDialogRunnable runnable;

    public ExternalOpenClickListener(DownloadDialogRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.parse(runnable.info.url));
        // A null resolveActivity means no installed app handles this URL, so startActivity is not
        // attempted.
        if (intent.resolveActivity(runnable.handler.activity.getPackageManager()) != null) {
            runnable.handler.activity.startActivity(intent);
        } else {
            runnable.handler.activity.showMessageDialog(null, "An error occurred.");
        }
        // dismiss dialog
        runnable.handler.activity.downloadButton.setEnabled(true);
        runnable.handler.activity.progressLayout.setVisibility(View.GONE);
        if (runnable.handler.activity.downloadDialog.isShowing()) {
            runnable.handler.activity.downloadDialog.cancel();
        }
    }
}
