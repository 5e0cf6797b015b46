/*
 * Checks MainActivity's screen-level behaviour under Robolectric. It covers what the first start
 * shows and requests, how the URL field is filled, the sample buttons, the drawer items and back
 * handling, and the options menu. It also covers the storage-permission refusal path and the ad
 * delay before a probe. Each test starts its own activities through TestSupport, and tearDown
 * destroys them all.
 */
package com.welrelia.android;

import static com.welrelia.android.TestSupport.latestDialog;
import static com.welrelia.android.TestSupport.settle;
import static com.welrelia.android.TestSupport.startMain;
import static com.welrelia.android.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

/** The main screen, through MainActivity as the host starts it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @After
    public void tearDown() {
        TestSupport.destroyAll();
    }

    @Test
    public void startShowsMainScreen() throws Exception {
        MainActivity activity = startMain();
        TestSupport.stopPolling(activity);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The toolbar carries the download-stream title.
        assertEquals(activity.getString(R.string.app_download_stream), toolbar.getTitle());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tipsLayout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.downloadsLayout).getVisibility());
        // On start the app requests the storage permissions with code 123, the code that
        // refusedPermissionsAskAgainOrClose later answers with.
        assertEquals(123, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void urlFieldTakesLaunchUrlOrLastUrl() throws Exception {
        // A url extra at launch fills the field and locks it; the clear button empties and unlocks
        // it.
        MainActivity activity = TestSupport.start(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("url", "http://example.com/a.mp4"));
        EditText urlInput = activity.findViewById(R.id.urlInput);
        View clear = activity.findViewById(R.id.urlInputClear);
        assertEquals("http://example.com/a.mp4", urlInput.getText().toString());
        assertFalse(urlInput.isEnabled());
        assertEquals(View.VISIBLE, clear.getVisibility());
        clear.performClick();
        assertEquals("", urlInput.getText().toString());
        assertTrue(urlInput.isEnabled());
        assertEquals(View.GONE, clear.getVisibility());

        urlInput.setText("http://127.0.0.1:9/b.mp4");
        // The probe's outcome is not awaited. The click alone saves the URL as last_url, which a
        // fresh start then restores.
        activity.findViewById(R.id.downloadButton).performClick();
        TestSupport.destroyAll();
        assertEquals("http://127.0.0.1:9/b.mp4", ((EditText) startMain().findViewById(R.id.urlInput)).getText().toString());
    }

    @Test
    public void samplesOpenThePlayerWithoutAds() {
        MainActivity activity = startMain();
        // playExampleButton and example_video_1 both open sample 1, which is why the expected
        // index below is Math.max(i, 1).
        int[] samples = {R.id.playExampleButton, R.id.example_video_1, R.id.example_video_2,
                R.id.example_video_3, R.id.example_video_4};
        for (int i = 0; i < samples.length; i++) {
            activity.findViewById(samples[i]).performClick();
            assertEquals(View.VISIBLE, activity.findViewById(R.id.progressBarExample).getVisibility());
            // Each sample shows a spinner first. 500 ms of looper time is enough for the spinner
            // to hide and the player to start.
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            assertEquals(View.GONE, activity.findViewById(R.id.progressBarExample).getVisibility());
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(VideoActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals("http://media-host.example/samples/" + Math.max(i, 1), intent.getStringExtra("url"));
            // Samples open the player with ads set to "no".
            assertEquals("no", intent.getStringExtra("ads"));
        }
    }

    @Test
    public void drawerItemsAndBack() {
        MainActivity activity = startMain();
        ShadowActivity shadow = shadowOf(activity);
        // With checkActivities on, starting an intent that nothing resolves fails, so every target
        // is registered before its item is tried.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS), new ResolveInfo());
        TestSupport.register(activity.getPackageManager(), "https://play.google.com/store/apps/details?id=" + activity.getPackageName());
        TestSupport.register(activity.getPackageManager(), "http://media-host.example/about");
        NavigationView navigation = activity.findViewById(R.id.nav_view);

        navigation.getMenu().performIdentifierAction(R.id.nav_downloads, 0);
        assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, shadow.getNextStartedActivity().getAction());
        navigation.getMenu().performIdentifierAction(R.id.nav_speed, 0);
        assertEquals(SpeedActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        navigation.getMenu().performIdentifierAction(R.id.nav_feedback, 0);
        assertEquals("https://play.google.com/store/apps/details?id=" + activity.getPackageName(),
                shadow.getNextStartedActivity().getDataString());
        // Once a market handler exists, feedback prefers it over the web page.
        TestSupport.register(activity.getPackageManager(), "market://details?id=" + activity.getPackageName());
        navigation.getMenu().performIdentifierAction(R.id.nav_feedback, 0);
        assertEquals("market://details?id=" + activity.getPackageName(), shadow.getNextStartedActivity().getDataString());
        navigation.getMenu().performIdentifierAction(R.id.nav_about, 0);
        assertEquals("http://media-host.example/about", shadow.getNextStartedActivity().getDataString());

        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // Opening without animation makes the drawer fully open at once.
        drawer.openDrawer(GravityCompat.START, false);
        activity.onBackPressed();
        // Sixty steps of 16 ms cover about a second of closing. The drawer's scroller advances
        // only when computeScroll runs, so without it the drawer would still count as open.
        for (int frame = 0; frame < 60; frame++) {
            // the frames that a device draws run the drawer's closing slide
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            drawer.computeScroll();
        }
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        // The first back only closed the drawer; the second back finishes the activity.
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void optionsMenuClearsCacheAndExits() {
        MainActivity activity = startMain();
        String appId = activity.getString(R.string.app_id);
        // One entry goes into each of the three files to show which ones Clear cache empties.
        activity.getSharedPreferences(appId + "-download", Context.MODE_PRIVATE).edit().putString("last_url", "http://a.example/").commit();
        activity.getSharedPreferences(appId + "-progress", Context.MODE_PRIVATE).edit().putInt("http://a.example/", 5).commit();
        activity.getSharedPreferences(appId + "-downloads", Context.MODE_PRIVATE).edit().putString("7", "0").commit();

        shadowOf(activity).clickMenuItem(R.id.action_clear_cache);
        TestSupport.press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.getSharedPreferences(appId + "-download", Context.MODE_PRIVATE).getAll().isEmpty());
        assertTrue(activity.getSharedPreferences(appId + "-progress", Context.MODE_PRIVATE).getAll().isEmpty());
        // The "-downloads" file is kept, so tracked downloads survive Clear cache.
        assertEquals("0", activity.getSharedPreferences(appId + "-downloads", Context.MODE_PRIVATE).getString("7", null));
        assertEquals("Cleaned", ShadowToast.getTextOfLatestToast());

        shadowOf(activity).clickMenuItem(R.id.action_exit);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void refusedPermissionsAskAgainOrClose() {
        MainActivity activity = startMain();
        String[] storage = {android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE};
        // The first request is kept so that a new request can be told apart from a repeat of it.
        ShadowActivity.PermissionsRequest first = shadowOf(activity).getLastRequestedPermission();
        int[] refused = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};

        activity.onRequestPermissionsResult(123, storage, refused);
        assertEquals("Permissions", TestSupport.text(latestDialog(), R.id.alertTitle));
        // Agreeing in the explanation dialog asks again with the same request code.
        TestSupport.press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertNotSame(first, shadowOf(activity).getLastRequestedPermission());
        assertEquals(123, shadowOf(activity).getLastRequestedPermission().requestCode);

        activity.onRequestPermissionsResult(123, storage, refused);
        // Refusing the second time closes the activity.
        TestSupport.press(latestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void adIsShownBeforeTheProbe() throws Exception {
        TestSupport.Site site = new TestSupport.Site();
        try {
            MainActivity activity = startMain();
            ((EditText) activity.findViewById(R.id.urlInput)).setText(site.url("/expired"));
            activity.findViewById(R.id.downloadButton).performClick();
            // adShownCount is read by reflection. It has already gone up when the click returns,
            // because the ad is shown before the probe.
            assertEquals(1, (int) TestSupport.<Integer>field(activity, "adShownCount"));
            // At 1999 ms the probe has still not reached the site; one more millisecond reaches
            // 2000 and it starts.
            ShadowLooper.idleMainLooper(1999, TimeUnit.MILLISECONDS);
            settle();
            assertEquals(0, site.hits.get());
            ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
            waitUntil(() -> site.hits.get() == 1);
            settle();

            // The shown ad is used up: the next click loads one and waits for it.
            activity.findViewById(R.id.downloadButton).performClick();
            // Right after the second click there is no new hit yet, because the probe waits for
            // the freshly loaded ad.
            assertEquals(0, site.hits.get() - 1);
            waitUntil(() -> site.hits.get() == 2);
            // When the second probe arrives the count is 2, which shows that the loaded ad was
            // shown first.
            assertEquals(2, (int) TestSupport.<Integer>field(activity, "adShownCount"));
        } finally {
            site.stop();
        }
    }
}
