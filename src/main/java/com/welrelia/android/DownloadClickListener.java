/*
 * Handles the dialog's Download item. It builds a DownloadManager request for the probed URL and
 * records the new id in the app_id-downloads preferences file. It then refreshes the download list
 * at once and closes the dialog.
 */
package com.welrelia.android;

import android.app.DownloadManager;
import android.net.Uri;
import android.os.Environment;
import android.view.View;

class DownloadClickListener implements View.OnClickListener {

    final DownloadDialogRunnable runnable;
    final String fileName;

    public DownloadClickListener(DownloadDialogRunnable runnable, String fileName) {
        this.runnable = runnable;
        this.fileName = fileName;
    }

    @Override
    public void onClick(View v) {
        // info.url is the address reached after redirects during the header probe, so the download
        // skips them.
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(runnable.info.url));
        request.addRequestHeader("User-Agent", runnable.handler.activity.getUserAgent());
        request.addRequestHeader("Private-Agent", runnable.handler.activity.getUserAgent());
        request.setDescription(runnable.handler.activity.getResources().getString(R.string.app_name));
        request.setTitle(fileName);
        request.allowScanningByMediaScanner();
        // With wifi-only checked, metered networks are disallowed, so the download waits for an
        // unmetered connection.
        if (runnable.handler.wifiOnly) {
            request.setAllowedOverMetered(false);
        } else {
            request.setAllowedOverMetered(true);
        }
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // The file is saved under the resolved name in the public Downloads directory, and that
        // name is also the notification title.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);

        // Without a DownloadManager nothing is enqueued or recorded, but the dialog is still
        // closed below.
        if (runnable.handler.activity.downloadManager != null) {
            // The key is the download id and the value is the enqueue time in seconds. The commit
            // completes before the list refresh below reads the file.
            long downloadId = runnable.handler.activity.downloadManager.enqueue(request);
            // save download id
            runnable.handler.activity.putStoredString(
                    runnable.handler.activity.getResources().getString(R.string.app_id) + "-downloads",
                    String.valueOf(downloadId),
                    // download time
                    String.valueOf(runnable.handler.activity.nowSeconds()), true);
            // This runs on the UI thread, so the poll's runOnUiThread calls run at once and the
            // row appears without waiting for the timer.
            if (runnable.handler.activity.downloadsTask != null) {
                // update download list immediately
                runnable.handler.activity.downloadsTask.run();
            }
        }
        // dismiss dialog
        runnable.handler.activity.downloadButton.setEnabled(true);
        runnable.handler.activity.progressLayout.setVisibility(View.GONE);
        if (runnable.handler.activity.downloadDialog.isShowing()) {
            runnable.handler.activity.downloadDialog.cancel();
        }
    }
}
