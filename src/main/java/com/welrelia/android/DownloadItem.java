/*
 * Carries one download's state from a DownloadManager row to the list row that shows it. Every
 * field is final and set once by the constructor, so a changed download needs a new item.
 */
package com.welrelia.android;

/**
 * One row of the downloads list, as read from DownloadManager by MainActivity's poll. eta holds
 * the estimated seconds left, or -1 when there is no estimate.
 */
class DownloadItem {

    final long id;
    final String title;
    final String description;
    final String mimeType;
    final String localUri;
    final long bytesDownloaded;
    /**
     * DownloadManager reports -1 while the size is still unknown, so code that divides by this
     * value must check it first.
     */
    final long totalBytes;
    /**
     * status and reason keep DownloadManager's STATUS_ and reason codes exactly as read.
     */
    final int status;
    final int reason;
    final int eta;

    DownloadItem(long id, String title, String description, String mimeType, String localUri,
                 long bytesDownloaded, long totalBytes, int status, int reason, int eta) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.mimeType = mimeType;
        this.localUri = localUri;
        this.bytesDownloaded = bytesDownloaded;
        this.totalBytes = totalBytes;
        this.status = status;
        this.reason = reason;
        this.eta = eta;
    }
}
