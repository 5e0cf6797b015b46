/*
 * Receives each header probe result on the UI thread and decides how the polling fetch continues.
 * A non-HTML content type opens the download dialog and ends the loop. An HTML page with a
 * Loading-Percent header updates the progress bar, and a failed probe changes nothing; both probe
 * again 5 s later. An HTML page without that header is reported as an error.
 */
package com.welrelia.android;

import android.os.Build;
import android.os.Handler;
import android.view.View;

class FetchResultHandler implements MainActivity.FetchCallback {

    final MainActivity activity;
    final boolean wifiOnly;

    FetchResultHandler(final MainActivity activity, final boolean wifiOnly) {
        this.activity = activity;
        this.wifiOnly = wifiOnly;
    }

    @Override
    public void onResult(final MainActivity.HeaderInfo result) {

        // Results that arrive after a cancel, an error or onDestroy, when fetchState is 0, are
        // dropped, and this ends the loop.
        if (activity.fetchState == 1) {
            boolean gotResult = false;

            if (result.contentType != null) {
                // For example, "text/html; charset=utf-8" contains "/html" and keeps polling,
                // while "video/mp4" opens the dialog.
                if (!result.contentType.contains("/html")) {
                    // open dialog
                    activity.runOnUiThread(new DownloadDialogRunnable(this, result));
                    gotResult = true;
                } else {
                    if (result.percent == -1) {
                        activity.fetchState = 0;
                        activity.downloadButton.setEnabled(true);
                        activity.progressLayout.setVisibility(View.GONE);
                        activity.showMessageDialog("Error", "An error has occurred, URL may have expired.");
                    } else {
                        activity.progressBar.setIndeterminate(false);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            activity.progressBar.setProgress(result.percent, true);
                        } else {
                            activity.progressBar.setProgress(result.percent);
                        }

                        activity.progressTitle.setText(result.percent + "% loaded");
                    }
                }
            }

            // A retry is also posted after the error branch, but RetryFetchRunnable then sees
            // fetchState 0 and does nothing.
            if (!(gotResult)) {
                // 5 seconds
                new Handler().postDelayed(new RetryFetchRunnable(this, result), 5000);
            }
        }
    }
}
