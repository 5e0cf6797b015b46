/*
 * Prunes stale download ids from the app's "-downloads" preferences each time the alarm fires.
 * Every stored key is read as a DownloadManager id and queried, and the key is dropped when the
 * query returns no row. All removals are collected in one editor and written together by a single
 * commit at the end.
 */
package com.welrelia.android;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;

/**
 * Receives the hourly alarm that MainActivity schedules. Ids in the "-downloads" preferences file
 * that DownloadManager no longer knows are removed, as the downloads poll does while the main
 * screen is open.
 */
public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // Without the download service there is nothing to check against, so every stored id is
        // left untouched.
        if (downloadManager == null) {
            return;
        }

        final SharedPreferences prefs =
                context.getSharedPreferences(context.getResources().getString(R.string.app_id) + "-downloads", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();

        // Removals go to the editor and take effect only at commit, so the loop never changes the
        // preferences it is reading. For example, with keys "5" and "9" where only download 5
        // still exists, only "5" is left afterwards.
        for (String key : prefs.getAll().keySet()) {
            final DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(Long.parseLong(key));
            Cursor c = downloadManager.query(query);
            // An empty cursor means DownloadManager holds no row for this id, so the entry is
            // removed.
            if (!c.moveToFirst()) {
                editor.remove(key);
            }
            c.close();
        }
        // commit writes synchronously, so the file is updated before onReceive returns.
        editor.commit();
    }
}
