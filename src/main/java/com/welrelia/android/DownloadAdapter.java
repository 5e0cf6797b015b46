/*
 * Backs a RecyclerView list of downloads, turning each DownloadItem's DownloadManager status,
 * reason and byte counts into a title, a colored status line and a progress bar. Callers add rows
 * with addItem, update them with replaceItem and drop them with removeAt, using indexOfId to turn
 * a download id into a row position. Each row's close button opens a popup menu whose actions
 * cancel the download, open the finished file in another app, or play it in VideoActivity.
 * Cancelling records the id in cancelledIds, removes it from DownloadManager and from a per-app
 * SharedPreferences file; isCancelled lets other code check that record.
 */
package com.welrelia.android;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.text.format.DateUtils;
import android.text.format.Formatter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DownloadAdapter extends RecyclerView.Adapter<ProgressViewHolder> {

    /**
     * Backing list in display order; a row position indexes straight into it, so each change goes
     * through a matching notify call to keep the view in step.
     */
    List<DownloadItem> items = new ArrayList<>();
    // Ids of downloads the user removed from the list
    HashMap<Long, Boolean> cancelledIds = new HashMap<>();
    /**
     * Used for formatting sizes, building popups, reading system services and preferences, and
     * starting activities.
     */
    Context context;


    public DownloadAdapter(Context context) {
        this.context = context;
    }

    public String getMimeType(File file) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
        if (mime == null) {
            mime = "*/*";
        }

        return mime;
    }

    /**
     * The double keeps the fraction before truncation: 512 of 2048 gives 51200 / 2048 = 25.0, so
     * 25, and 2047 of 2048 gives 99.95, so 99. Callers must pass a positive total, as
     * onBindViewHolder does.
     */
    public int getPercent(long bytesReceived, long bytesTotal) {
        return (int) (((double) bytesReceived * 100) / bytesTotal);
    }


    /**
     * The new row is appended at the old size and only that position is notified, so existing rows
     * are not rebound.
     */
    public void addItem(DownloadItem item) {
        int size = getItemCount();
        items.add(size, item);
        notifyItemInserted(size);
    }

    /**
     * True once the Cancel menu action has recorded this id.
     */
    public boolean isCancelled(long downloadId) {
        if (cancelledIds.containsKey(downloadId)) {
            return true;
        }

        return false;
    }

    /**
     * Holders are recycled, so each of the five handled statuses sets the bar's visibility and the
     * text color itself; a status outside them leaves those views as they were, and only the title
     * is updated.
     */
    @Override
    public void onBindViewHolder(final ProgressViewHolder holder, int position) {
        final DownloadItem item = items.get(position);

        holder.titleView.setText(item.title);

        // Default text, shown for PENDING and also for a RUNNING download that has received
        // nothing yet.
        String progressMessage = "Download pending";

        switch (item.status) {
            case DownloadManager.STATUS_PENDING:
                holder.progressBarView.setVisibility(View.VISIBLE);
                holder.progressBarView.setIndeterminate(true);

                holder.progressTextView.setTextColor(Color.parseColor("#b1b1b1"));
                holder.progressTextView.setText(progressMessage);
                break;
            case DownloadManager.STATUS_PAUSED:
                String pauseMessage;

                holder.progressBarView.setVisibility(View.GONE);
                holder.progressTextView.setTextColor(Color.parseColor("#b1b1b1"));

                // Each known pause reason maps to its own text; any other reason falls back to the
                // generic paused message.
                switch (item.reason) {
                    case DownloadManager.PAUSED_QUEUED_FOR_WIFI:
                        pauseMessage = "Waiting for Wi-Fi";
                        break;
                    case DownloadManager.PAUSED_UNKNOWN:
                        pauseMessage = "Download paused";
                        break;
                    case DownloadManager.PAUSED_WAITING_FOR_NETWORK:
                        pauseMessage = "Waiting for network";
                        break;
                    case DownloadManager.PAUSED_WAITING_TO_RETRY:
                        pauseMessage = "Will retry soon";
                        break;
                    default:
                        pauseMessage = "Download paused";
                        break;
                }

                holder.progressTextView.setText(pauseMessage);
                break;
            case DownloadManager.STATUS_RUNNING:
                // Three cases: nothing received gives an indeterminate bar with the pending text;
                // an unknown total (zero or less) gives an indeterminate bar and e.g. "1.2 MB
                // downloaded"; a known total gives a determinate bar and e.g. "1.2 MB / 4.8 MB
                // (00:42 left)".
                if (item.bytesDownloaded > 0) {
                    holder.progressBarView.setVisibility(View.VISIBLE);
                    holder.progressTextView.setTextColor(Color.parseColor("#b1b1b1"));

                    if (item.totalBytes <= 0) {
                        holder.progressBarView.setIndeterminate(true);

                        progressMessage = Formatter.formatShortFileSize(context, item.bytesDownloaded) + " downloaded";
                    } else {
                        String etaMessage = "";
                        // eta is passed to formatElapsedTime, which takes seconds, so 42 shows as
                        // "00:42"; zero or less omits the suffix.
                        if (item.eta > 0) {
                            etaMessage = " (" + DateUtils.formatElapsedTime(item.eta) + " left)";
                        }

                        holder.progressBarView.setIndeterminate(false);
                        progressMessage = Formatter.formatShortFileSize(context, item.bytesDownloaded) + " / " + Formatter.formatShortFileSize(context, item.totalBytes) + etaMessage;
                    }
                } else {
                    holder.progressBarView.setVisibility(View.VISIBLE);
                    holder.progressBarView.setIndeterminate(true);

                    holder.progressTextView.setTextColor(Color.parseColor("#b1b1b1"));
                }

                holder.progressTextView.setText(progressMessage);
                break;
            case DownloadManager.STATUS_SUCCESSFUL:
                holder.progressBarView.setVisibility(View.GONE);

                holder.progressTextView.setTextColor(Color.parseColor("#00b444"));
                holder.progressTextView.setText("Successfully downloaded");
                break;
            case DownloadManager.STATUS_FAILED:
                String errorMessage;

                // Only the file-exists and insufficient-space reasons get their own text; the
                // other known reasons share the generic text but log their constant name under the
                // "failed" tag, while unrecognized reasons are not logged.
                switch (item.reason) {
                    case DownloadManager.ERROR_CANNOT_RESUME:
                        errorMessage = "Download failed";
                        Log.e("failed", "ERROR_CANNOT_RESUME");
                        break;
                    case DownloadManager.ERROR_DEVICE_NOT_FOUND:
                        errorMessage = "Download failed";
                        Log.e("failed", "ERROR_DEVICE_NOT_FOUND");
                        break;
                    case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
                        errorMessage = "Download failed, file already exists";
                        Log.e("failed", "ERROR_FILE_ALREADY_EXISTS");
                        break;
                    case DownloadManager.ERROR_FILE_ERROR:
                        errorMessage = "Download failed";
                        Log.e("failed", "ERROR_FILE_ERROR");
                        break;
                    case DownloadManager.ERROR_HTTP_DATA_ERROR:
                        errorMessage = "Download failed";
                        Log.e("failed", "ERROR_HTTP_DATA_ERROR");
                        break;
                    case DownloadManager.ERROR_INSUFFICIENT_SPACE:
                        errorMessage = "Download failed due to insufficient space";
                        Log.e("failed", "ERROR_INSUFFICIENT_SPACE");
                        break;
                    case DownloadManager.ERROR_TOO_MANY_REDIRECTS:
                        errorMessage = "Download failed";
                        Log.e("failed", "ERROR_TOO_MANY_REDIRECTS");
                        break;
                    case DownloadManager.ERROR_UNHANDLED_HTTP_CODE:
                        errorMessage = "Download failed";
                        Log.e("failed", "ERROR_UNHANDLED_HTTP_CODE");
                        break;
                    case DownloadManager.ERROR_UNKNOWN:
                        errorMessage = "Download failed";
                        Log.e("failed", "ERROR_UNKNOWN");
                        break;
                    default:
                        errorMessage = "Download failed";
                        break;
                }

                holder.progressBarView.setVisibility(View.GONE);

                holder.progressTextView.setTextColor(Color.parseColor("#e32500"));
                holder.progressTextView.setText(errorMessage);
                break;
        }

        // The determinate value is set after the switch for any status once both counts are
        // positive, e.g. 3 MB of 12 MB sets 25.
        if ((item.bytesDownloaded > 0) && (item.totalBytes > 0)) {
            int percent = getPercent(item.bytesDownloaded, item.totalBytes);

            // The animated setProgress overload exists from API 24 (N); older versions set the
            // value directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                holder.progressBarView.setProgress(percent, true);
            } else {
                holder.progressBarView.setProgress(percent);
            }
        }
    }

    @Override
    public ProgressViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.download_item, parent, false);
        final ProgressViewHolder holder = new ProgressViewHolder(view);

        // The listener is built once per holder, not per bind, so it looks up the row's current
        // position when tapped instead of holding an item from creation time.
        view.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                // A row that is being removed has no position any more: the tap is ignored.
                final int position = holder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                // The item is captured when the popup opens; the menu actions below use this
                // snapshot even if the list changes while the popup is showing.
                final DownloadItem item = items.get(position);

                PopupMenu popup = new PopupMenu(context, view);
                popup.getMenuInflater()
                        .inflate(R.menu.download_item, popup.getMenu());

                // Open and Play are made visible only for successful downloads; Play also needs a
                // video MIME type or a title ending, compared in lowercase, in one of the listed
                // video extensions.
                if (item.status == DownloadManager.STATUS_SUCCESSFUL) {
                    popup.getMenu().findItem(R.id.open).setVisible(true);

                    if (item.mimeType.contains("video") || item.title.toLowerCase().endsWith(".mp4") || item.title.toLowerCase().endsWith(".mkv") || item.title.toLowerCase().endsWith(".3gp") || item.title.toLowerCase().endsWith(".avi") || item.title.toLowerCase().endsWith(".flv") || item.title.toLowerCase().endsWith(".mov") || item.title.toLowerCase().endsWith(".m4v") || item.title.toLowerCase().endsWith(".wmv") || item.title.toLowerCase().endsWith(".mpeg") || item.title.toLowerCase().endsWith(".mpg") || item.title.toLowerCase().endsWith(".webm")) {
                        popup.getMenu().findItem(R.id.play).setVisible(true);
                    }
                }

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        // Fetched on each click and checked for null before the Cancel and Open
                        // actions use it.
                        DownloadManager dm = (DownloadManager)
                                context.getSystemService(Context.DOWNLOAD_SERVICE);

                        switch (menuItem.getItemId()) {
                            case R.id.cancel:
                                // The index is looked up again by id because rows may have shifted
                                // since the popup opened; -1 means the row is already gone and
                                // nothing happens.
                                int index = indexOfId(item.id);
                                if (index != -1) {
                                    // Recorded before removal so isCancelled reports the id as
                                    // soon as the row disappears.
                                    cancelledIds.put(item.id, true);
                                    removeAt(index);
                                    // DownloadManager.remove also deletes the downloaded file, so
                                    // it is skipped for completed downloads and the finished file
                                    // stays on disk.
                                    if ((dm != null) && (item.status != DownloadManager.STATUS_SUCCESSFUL)) {
                                        dm.remove(item.id);
                                    }

                                    // The entry is keyed by the id as a string in a file named
                                    // from the app_id resource plus "-downloads"; commit writes
                                    // synchronously.
                                    SharedPreferences preferences = context.getSharedPreferences(context.getResources().getString(R.string.app_id) + "-downloads", Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor = preferences.edit();
                                    editor.remove(String.valueOf(item.id));
                                    editor.commit();
                                }
                                break;
                            case R.id.open:
                                if ((dm != null) && (item.status == DownloadManager.STATUS_SUCCESSFUL) && (item.localUri != null)) {
                                    String path = Uri.parse(item.localUri).getPath();
                                    if (path != null) {
                                        File file = new File(path);
                                        Uri uri = Uri.fromFile(file);

                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                            uri = FileProvider.getUriForFile(context, "com.welrelia.android.FileProvider", file);
                                        }

                                        Intent intent = new Intent(Intent.ACTION_VIEW);
                                        intent.setDataAndType(uri, getMimeType(file));
                                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        context.startActivity(intent);
                                    }
                                }
                                break;
                            case R.id.play:
                                if ((item.status == DownloadManager.STATUS_SUCCESSFUL)) {
                                    // Unlike Open, no path or FileProvider conversion is done; the
                                    // local URI string is handed over unchanged.
                                    Intent intent = new Intent(context, VideoActivity.class);
                                    intent.putExtra("url", item.localUri);
                                    intent.putExtra("ads", "yes");
                                    context.startActivity(intent);
                                }

                                break;
                        }
                        // Every menu item is reported as handled.
                        return true;
                    }
                });
                popup.show();
            }
        });

        return holder;
    }

    /**
     * Linear scan returning the first matching position, or -1 when no item has that id.
     */
    public int indexOfId(long id) {
        int index = 0;

        for (DownloadItem item : items) {
            if (item.id == id) {
                return index;
            }
            index++;
        }

        return -1;
    }

    /**
     * Rows after the removed one each move up a position, and the range change rebinds them so
     * their contents match their new positions.
     */
    public void removeAt(int index) {
        items.remove(index);
        notifyItemRemoved(index);
        notifyItemRangeChanged(index, getItemCount());
    }

    /**
     * The index must be valid. Once the existing item is successful, later replacements are
     * ignored, so a finished row keeps its completed state.
     */
    public void replaceItem(int index, DownloadItem item) {
        DownloadItem existingItem = items.get(index);

        if (existingItem.status != DownloadManager.STATUS_SUCCESSFUL) {
            items.set(index, item);
            notifyItemChanged(index);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }
}
