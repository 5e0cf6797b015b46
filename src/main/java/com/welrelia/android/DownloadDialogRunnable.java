/*
 * Builds and shows the dialog of choices for a probed non-HTML response; it is run on the UI
 * thread through runOnUiThread. Each option's listener receives this runnable, reaching the
 * activity through handler and the probe result through info. The dialog is stored in
 * activity.downloadDialog so those listeners can close it.
 */
package com.welrelia.android;

import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

class DownloadDialogRunnable implements Runnable {

    final FetchResultHandler handler;
    final MainActivity.HeaderInfo info;

    DownloadDialogRunnable(FetchResultHandler handler, MainActivity.HeaderInfo info) {
        this.handler = handler;
        this.info = info;
    }

    @Override
    public void run() {
        // The resolved name is the dialog title and also becomes the saved file name.
        String resolvedFileName = handler.activity.resolveFileName(info.url, info.disposition);
        View dialogLayout = LayoutInflater.from(handler.activity).inflate(R.layout.custom_download_dialog, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(handler.activity);
        // The dialog is not cancelable, so it ends only through one of its options, and each of
        // them re-enables the download button.
        builder.setCancelable(false);
        builder.setView(dialogLayout);
        builder.setTitle(resolvedFileName);

        // contentType is non-null here, because FetchResultHandler creates this runnable only in
        // that case. The extension test ignores case, so "Clip.MKV" also shows Watch.
        if (info.contentType.contains("video") ||
                resolvedFileName.toLowerCase().endsWith(".mp4") ||
                resolvedFileName.toLowerCase().endsWith(".mkv") ||
                resolvedFileName.toLowerCase().endsWith(".3gp") ||
                resolvedFileName.toLowerCase().endsWith(".avi") ||
                resolvedFileName.toLowerCase().endsWith(".flv") ||
                resolvedFileName.toLowerCase().endsWith(".mov") ||
                resolvedFileName.toLowerCase().endsWith(".m4v") ||
                resolvedFileName.toLowerCase().endsWith(".wmv") ||
                resolvedFileName.toLowerCase().endsWith(".mpeg") ||
                resolvedFileName.toLowerCase().endsWith(".mpg") ||
                resolvedFileName.toLowerCase().endsWith(".webm")) {
            dialogLayout.findViewById(R.id.dialogItemWatch).setVisibility(View.VISIBLE);
        }

        // This item is shown only when the wifi-only box was checked for this fetch.
        if (handler.wifiOnly) {
            dialogLayout.findViewById(R.id.dialogItemDownloadWifiOnly).setVisibility(View.VISIBLE);
        }

        dialogLayout.findViewById(R.id.dialogItemDownload).setOnClickListener(new DownloadClickListener(this, resolvedFileName));
        dialogLayout.findViewById(R.id.dialogItemDownloadExternal).setOnClickListener(new ExternalOpenClickListener(this));
        dialogLayout.findViewById(R.id.dialogItemWatch).setOnClickListener(new WatchClickListener(this));
        builder.setNegativeButton("Cancel", new CancelClickListener(this));
        handler.activity.downloadDialog = builder.create();
        handler.activity.downloadDialog.show();
    }
}
