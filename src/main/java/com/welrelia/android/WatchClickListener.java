/*
 * Handles the dialog's Watch item: restores the main screen, opens VideoActivity on the probed URL
 * and closes the dialog.
 */
package com.welrelia.android;

import android.content.Intent;
import android.view.View;

class WatchClickListener implements View.OnClickListener {

    final DownloadDialogRunnable runnable;

    public WatchClickListener(DownloadDialogRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onClick(View v) {
        // dismiss dialog
        runnable.handler.activity.downloadButton.setEnabled(true);
        runnable.handler.activity.progressLayout.setVisibility(View.GONE);
        Intent intent = new Intent(runnable.handler.activity, VideoActivity.class);
        intent.putExtra("url", runnable.info.url);
        // Passes "ads" as "yes", while the sample videos on the main screen pass "no".
        intent.putExtra("ads", "yes");
        runnable.handler.activity.startActivity(intent);
        if (runnable.handler.activity.downloadDialog.isShowing()) {
            runnable.handler.activity.downloadDialog.cancel();
        }
    }
}
