/*
 * Drives MainActivity end to end under Robolectric against a local TestSupport.Site server. Each
 * flow types a URL, clicks Download and advances the main looper past the ad delay. It then waits
 * on the site's hit counter before inspecting dialogs, the requests handed to the shadow
 * DownloadManager, and the rows of the downloads list. setUp starts a fresh server and activity
 * and tearDown destroys both, so hit counts start from zero in every test. Tests that fill the
 * list by hand stop the activity's own polling and call poll() instead, so rows change only when
 * the test asks.
 */
package com.welrelia.android;

import static com.welrelia.android.TestSupport.latestDialog;
import static com.welrelia.android.TestSupport.settle;
import static com.welrelia.android.TestSupport.text;
import static com.welrelia.android.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.text.format.Formatter;
import android.util.Pair;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Probe, dialog actions and the downloads list, through MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class DownloadFlowTest {

    private TestSupport.Site site;
    private MainActivity activity;
    private DownloadManager downloadManager;

    @Before
    public void setUp() throws Exception {
        site = new TestSupport.Site();
        activity = TestSupport.startMain();
        downloadManager = (DownloadManager) activity.getSystemService(android.content.Context.DOWNLOAD_SERVICE);
    }

    @After
    public void tearDown() {
        TestSupport.destroyAll();
        site.stop();
    }

    /** Types the URL, clicks Download and waits, past the ad, for the probe's answer. */
    private void download(String url, boolean wifiOnly) throws Exception {
        // Recording the hit count before the click lets the wait below end on this probe's request
        // and not on an earlier one.
        final int before = site.hits.get();
        ((EditText) activity.findViewById(R.id.urlInput)).setText(url);
        ((CheckBox) activity.findViewById(R.id.wifiCheckBox)).setChecked(wifiOnly);
        activity.findViewById(R.id.downloadButton).performClick();
        // Two seconds of looper time cover the delay before the probe starts;
        // adIsShownBeforeTheProbe pins that delay at exactly 2000 ms.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // The probe reaches the real local server from another thread, so looper time alone cannot
        // finish it and the hit counter is polled instead.
        waitUntil(() -> site.hits.get() > before);
        // A hit only proves that the request arrived, so settle follows before the assertions look
        // at what the activity did with the answer.
        settle();
    }

    /**
     * Opens one of the app's preferences files, named the same way the app names them: the app_id
     * string followed by a suffix.
     */
    private SharedPreferences prefs(String suffix) {
        return activity.getSharedPreferences(activity.getString(R.string.app_id) + suffix, Context.MODE_PRIVATE);
    }

    @Test
    public void fileAnswerOpensDialogNamedFromDisposition() throws Exception {
        download(site.url("/clip.mp4"), true);
        Dialog dialog = latestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("clip.mp4", text(dialog, R.id.alertTitle));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.dialogItemWatch).getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.dialogItemDownloadWifiOnly).getVisibility());
        // The probed URL is also saved as last_url in the "-download" file, which is where the
        // field is refilled from on the next start.
        assertEquals(site.url("/clip.mp4"), prefs("-download").getString("last_url", null));
    }

    @Test
    public void htmlAnswerRetriesWhileLoadingElseFails() throws Exception {
        download(site.url("/loading"), false);
        // While the page reports loading progress, the probe shows that progress as the progress
        // title instead of opening a dialog.
        assertEquals("40% loaded", ((TextView) activity.findViewById(R.id.progressTitle)).getText().toString());
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        settle();
        // Five seconds of looper time must bring exactly one retry, which is the second hit.
        assertEquals(2, site.hits.get());

        // Cancelling stops the retry loop first, so no stray retry adds hits during the failure
        // case.
        activity.findViewById(R.id.progressCancelBtn).performClick();
        download(site.url("/expired"), false);
        // A page with no loading progress ends the probe with this message and leaves the Download
        // button usable again.
        assertEquals("An error has occurred, URL may have expired.", text(latestDialog(), android.R.id.message));
        assertTrue(activity.findViewById(R.id.downloadButton).isEnabled());
    }

    @Test
    public void invalidUrlIsRefused() {
        ((EditText) activity.findViewById(R.id.urlInput)).setText("not a url");
        activity.findViewById(R.id.downloadButton).performClick();
        // The URL is refused before any network work, so the test needs no waiting here.
        assertEquals("URL is invalid!", text(latestDialog(), android.R.id.message));
        assertTrue(activity.findViewById(R.id.downloadButton).isEnabled());
    }

    @Test
    public void progressCancelStopsRetries() throws Exception {
        download(site.url("/loading"), false);
        activity.findViewById(R.id.progressCancelBtn).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.progressLayout).getVisibility());
        // Ten seconds would give room for several retries. The count stays at the first hit
        // because cancelling stopped them all.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        settle();
        assertEquals(1, site.hits.get());
    }

    @Test
    public void failedProbeRetriesTheAskedUrl() throws Exception {
        int port;
        // Binding port 0 yields a free port. The socket is closed again so that the first probe
        // finds nothing listening there.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        ((EditText) activity.findViewById(R.id.urlInput)).setText("http://127.0.0.1:" + port + "/clip.mp4");
        activity.findViewById(R.id.downloadButton).performClick();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        settle();
        // The failed connection opens no dialog; the probe retries instead.
        assertNull(latestDialog());

        // A server started afterwards on the same port answers the retry, so a dialog appears only
        // if the retry still asks for the URL that was first typed.
        TestSupport.Site late = new TestSupport.Site(port);
        try {
            ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
            waitUntil(() -> latestDialog() != null && latestDialog().isShowing());
        } finally {
            late.stop();
        }
    }

    @Test
    public void downloadEnqueuesFinalUrlAndListsIt() throws Exception {
        // /moved is probed, and the enqueued request must carry /clip.mp4, the address the probe
        // finally reached.
        download(site.url("/moved"), false);
        latestDialog().findViewById(R.id.dialogItemDownload).performClick();

        // After one enqueue the "-downloads" file holds exactly one key, the id that
        // DownloadManager gave the request.
        String key = prefs("-downloads").getAll().keySet().iterator().next();
        ShadowDownloadManager.ShadowRequest request =
                shadowOf(shadowOf(downloadManager).getRequest(Long.parseLong(key)));
        assertEquals(site.url("/clip.mp4"), request.getUri().toString());
        assertEquals("clip.mp4", request.getTitle().toString());
        // Both headers carry the activity's user agent.
        assertTrue(request.getRequestHeaders().contains(Pair.create("User-Agent", activity.getUserAgent())));
        assertTrue(request.getRequestHeaders().contains(Pair.create("Private-Agent", activity.getUserAgent())));
        // Wi-Fi only was unchecked, so the request may use metered networks.
        assertTrue(request.getAllowedOverMetered());
        assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED, request.getNotificationVisibility());
        assertTrue(request.getDestination().getPath().endsWith(Environment.DIRECTORY_DOWNLOADS + "/clip.mp4"));
        // The list shows the new download, and the dialog is gone with the button ready for the
        // next URL.
        assertEquals(1, ((RecyclerView) activity.findViewById(R.id.download_list)).getAdapter().getItemCount());
        assertFalse(latestDialog().isShowing());
        assertTrue(activity.findViewById(R.id.downloadButton).isEnabled());

        download(site.url("/clip.mp4"), true);
        latestDialog().findViewById(R.id.dialogItemDownload).performClick();
        // Removing the first id leaves the second download's id as the only key, so it can be
        // found the same way.
        prefs("-downloads").edit().remove(key).commit();
        key = prefs("-downloads").getAll().keySet().iterator().next();
        // With Wi-Fi only checked, the request is not allowed over metered networks.
        assertFalse(shadowOf(shadowOf(downloadManager).getRequest(Long.parseLong(key))).getAllowedOverMetered());
    }

    @Test
    public void dialogWatchOpenElsewhereAndCancel() throws Exception {
        download(site.url("/clip.mp4"), false);
        // Watch streams the probed URL in VideoActivity, with ads.
        latestDialog().findViewById(R.id.dialogItemWatch).performClick();
        Intent watch = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), watch.getComponent().getClassName());
        assertEquals(site.url("/clip.mp4"), watch.getStringExtra("url"));
        assertEquals("yes", watch.getStringExtra("ads"));

        download(site.url("/clip.mp4"), false);
        latestDialog().findViewById(R.id.dialogItemDownloadExternal).performClick();
        // With nothing registered to handle the URL, the external item ends in an error message.
        assertEquals("An error occurred.", text(latestDialog(), android.R.id.message));

        // Once a handler is registered, the external item starts an activity with the URL as its
        // data.
        TestSupport.register(activity.getPackageManager(), site.url("/clip.mp4"));
        download(site.url("/clip.mp4"), false);
        latestDialog().findViewById(R.id.dialogItemDownloadExternal).performClick();
        assertEquals(site.url("/clip.mp4"), shadowOf(activity).getNextStartedActivity().getDataString());

        download(site.url("/clip.mp4"), false);
        Dialog dialog = latestDialog();
        // The negative button closes the dialog and returns the screen to idle, with the button
        // enabled and the progress hidden.
        TestSupport.press(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(dialog.isShowing());
        assertTrue(activity.findViewById(R.id.downloadButton).isEnabled());
        assertEquals(View.GONE, activity.findViewById(R.id.progressLayout).getVisibility());
    }

    /** Enqueues a download as DownloadManager would hold it and stores its id as the app does. */
    private long stored(String title, int status, long bytes, long total) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(site.url("/" + title)))
                .setTitle(title)
                .setDescription(activity.getString(R.string.app_name))
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, title);
        long id = downloadManager.enqueue(request);
        // The shadow request's status and sizes are what later DownloadManager queries report for
        // this id.
        shadowOf(request).setStatus(status);
        shadowOf(request).setBytesSoFar(bytes);
        shadowOf(request).setTotalSize(total);
        // The key is the id written as a decimal string, the form AlarmReceiver parses back with
        // Long.parseLong.
        prefs("-downloads").edit().putString(String.valueOf(id), "0").commit();
        return id;
    }

    /** Runs one poll of the downloads list and returns each row as "title: status". */
    private List<String> poll() throws InterruptedException {
        TestSupport.poll(activity);
        RecyclerView list = activity.findViewById(R.id.download_list);
        // RecyclerView creates child views only during layout, so it is measured and laid out at
        // 480×800 before its children are read.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.downloadTitle)).getText() + ": "
                    + ((TextView) row.findViewById(R.id.downloadProgressText)).getText());
        }
        return rows;
    }

    @Test
    public void rowsFollowDownloadManager() throws Exception {
        // With the activity's own polling stopped, each poll() call is the only thing that changes
        // the list.
        TestSupport.stopPolling(activity);
        stored("a.bin", DownloadManager.STATUS_PENDING, 0, 0);
        stored("b.bin", DownloadManager.STATUS_PAUSED, 10, 100);
        long running = stored("c.bin", DownloadManager.STATUS_RUNNING, 1000, 10000);
        stored("d.bin", DownloadManager.STATUS_SUCCESSFUL, 100, 100);
        stored("e.bin", DownloadManager.STATUS_FAILED, 0, 100);
        // "999" is an id that DownloadManager never issued, so a poll must prune it from the file.
        prefs("-downloads").edit().putString("999", "0").commit();

        // A running download shows bytes so far over total, formatted with the same Formatter
        // call.
        String sizes = Formatter.formatShortFileSize(activity, 1000) + " / " + Formatter.formatShortFileSize(activity, 10000);
        assertEquals(Set.of("a.bin: Download pending", "b.bin: Download paused", "c.bin: " + sizes,
                "d.bin: Successfully downloaded", "e.bin: Download failed"), new HashSet<>(poll()));
        assertFalse(prefs("-downloads").contains("999"));
        // While rows are present the tips stay hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.tipsLayout).getVisibility());

        // The first poll gives a starting point. After more than a second, with the bytes raised
        // from 1000 to 5000, the next poll can show an estimate. Only the opening "(00:0" of the
        // estimate is checked, which absorbs timing jitter.
        poll();
        Thread.sleep(1100);
        shadowOf(shadowOf(downloadManager).getRequest(running)).setBytesSoFar(5000);
        String eta = "c.bin: " + Formatter.formatShortFileSize(activity, 5000) + " / "
                + Formatter.formatShortFileSize(activity, 10000) + " (00:0";
        assertTrue(poll().stream().anyMatch(row -> row.startsWith(eta)));

        // Once DownloadManager has forgotten every id, a poll must empty the list and the file and
        // bring the tips back.
        for (String id : prefs("-downloads").getAll().keySet()) {
            downloadManager.remove(Long.parseLong(id));
        }
        poll();
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.download_list)).getAdapter().getItemCount());
        assertEquals(0, prefs("-downloads").getAll().size());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tipsLayout).getVisibility());
    }

    /** Opens the menu of the row with that title and returns the popup's list of items. */
    private ListView menuOf(String title) throws InterruptedException {
        // Polls first so that the row exists as a child view that can be clicked.
        poll();
        RecyclerView list = activity.findViewById(R.id.download_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.downloadTitle)).getText().toString().equals(title)) {
                // The row's close button opens its popup menu.
                row.findViewById(R.id.close).performClick();
            }
        }
        // Robolectric records the most recent popup window, which is the menu just opened.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return findList(popup.getContentView());
    }

    /**
     * Searches the view tree depth first for the first ListView and returns null when there is
     * none.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static List<String> titles(ListView menu) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            titles.add(String.valueOf(((android.view.MenuItem) menu.getAdapter().getItem(i)).getTitle()));
        }
        return titles;
    }

    private static void click(ListView menu, String title) {
        int position = titles(menu).indexOf(title);
        // Clicks the item through performItemClick with its position and id, as a tap on that line
        // would.
        menu.performItemClick(null, position, menu.getAdapter().getItemId(position));
    }

    @Test
    public void rowMenuCancelOpenAndPlay() throws Exception {
        TestSupport.stopPolling(activity);
        // External storage is set to the parent of the public Downloads folder, so the finished
        // file's destination lies under it.
        ShadowEnvironment.setExternalStorageDirectory(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getParentFile().toPath());
        long finished = stored("clip.mp4", DownloadManager.STATUS_SUCCESSFUL, 100, 100);
        long running = stored("b.bin", DownloadManager.STATUS_RUNNING, 10, 100);
        // This destination URI is what Play must hand to the player.
        String localUri = shadowOf(shadowOf(downloadManager).getRequest(finished)).getDestination().toString();

        // Open hands the file to another app through a content URI from the app's FileProvider,
        // and grants read permission on it.
        click(menuOf("clip.mp4"), "Open");
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("content", open.getData().getScheme());
        assertEquals("com.welrelia.android.FileProvider", open.getData().getAuthority());
        assertTrue((open.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // Play opens the downloaded file itself in VideoActivity, with ads.
        click(menuOf("clip.mp4"), "Play");
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(localUri, play.getStringExtra("url"));
        assertEquals("yes", play.getStringExtra("ads"));

        ListView menu = menuOf("b.bin");
        // A running download offers only Cancel.
        assertEquals(List.of("Cancel"), titles(menu));
        RecyclerView list = activity.findViewById(R.id.download_list);
        // The close button is captured before cancelling because the row goes away afterwards.
        View close = list.findViewHolderForAdapterPosition(((DownloadAdapter) list.getAdapter()).indexOfId(running))
                .itemView.findViewById(R.id.close);
        click(menu, "Cancel");
        close.performClick(); // a second tap while the row is going does nothing
        // Cancelling the running download removes it from DownloadManager.
        assertNull(shadowOf(downloadManager).getRequest(running));
        // Cancel on a finished row keeps its request in DownloadManager but forgets its id, which
        // leaves the "-downloads" file empty.
        click(menuOf("clip.mp4"), "Cancel");
        assertTrue(shadowOf(downloadManager).getRequest(finished) != null);
        assertEquals(0, prefs("-downloads").getAll().size());
        // The next poll then lists nothing.
        poll();
        assertEquals(0, list.getAdapter().getItemCount());
    }
}
