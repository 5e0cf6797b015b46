/*
 * Checks VideoActivity's playback, its interstitial ad and its resume position, and checks that
 * the hourly alarm prunes download IDs that DownloadManager no longer knows. Activities are
 * started through TestSupport so that tearDown can destroy them. The alarm case reaches the
 * receiver through the package manager, using the alarm's saved broadcast, so it depends on the
 * manifest entry as well as on the receiver's code.
 */
package com.welrelia.android;

import static com.welrelia.android.TestSupport.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.VideoView;

import com.facebook.ads.InterstitialAd;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowVideoView;

import java.util.Set;

/** The player and the hourly alarm. */
@RunWith(RobolectricTestRunner.class)
public class PlayerAndAlarmTest {

    @After
    public void tearDown() {
        TestSupport.destroyAll();
    }

    @Test
    public void playerPlaysShowsAdAndResumes() throws Exception {
        String url = "http://media-host.example/samples/2";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoActivity.class)
                .putExtra("url", url).putExtra("ads", "yes");
        VideoActivity activity = TestSupport.start(VideoActivity.class, intent);
        VideoView video = activity.findViewById(R.id.videoView);
        assertEquals(url, shadowOf(video).getVideoURIString());
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        // Read by reflection through TestSupport.field, so renaming interstitialAd breaks this
        // test only when it runs.
        InterstitialAd ad = field(activity, "interstitialAd");
        // loaded, then used up by show
        assertFalse(ad.isAdLoaded());

        // The position set before destroying must reappear in a new activity instance. putExtra
        // changes the same intent, replacing ads "yes" with "no" while keeping url, and then no ad
        // object may exist.
        video.seekTo(4000);
        TestSupport.destroyAll();
        activity = TestSupport.start(VideoActivity.class, intent.putExtra("ads", "no"));
        assertEquals(4000, ((VideoView) activity.findViewById(R.id.videoView)).getCurrentPosition());
        assertNull(field(activity, "interstitialAd"));
    }

    @Test
    public void alarmDropsIdsThatDownloadManagerForgot() throws Exception {
        MainActivity activity = TestSupport.startMain();
        // Cancels the timer after its first poll, so no further poll runs while the test edits and
        // checks the downloads preferences.
        TestSupport.stopPolling(activity);
        DownloadManager downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // A real enqueue yields an ID that DownloadManager knows. 999999 was never handed out, so
        // the receiver must drop that entry and keep the known one.
        String known = String.valueOf(downloadManager.enqueue(new DownloadManager.Request(Uri.parse("http://a.example/x"))));
        SharedPreferences downloads = activity.getSharedPreferences(activity.getString(R.string.app_id) + "-downloads", Context.MODE_PRIVATE);
        downloads.edit().putString(known, "0").putString("999999", "0").commit();

        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        // Expects the app to have scheduled a repeating alarm during start, with an interval of
        // one hour.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarmManager).getNextScheduledAlarm();
        assertNotNull(alarm);
        assertEquals(AlarmManager.INTERVAL_HOUR, alarm.getIntervalMs());
        // The host hands the alarm's broadcast to the receiver that the manifest declares for it.
        Intent broadcast = shadowOf(alarm.operation).getSavedIntent();
        // Takes the first matching receiver, builds it through its no-argument constructor and
        // calls onReceive directly with the saved broadcast.
        String receiver = activity.getPackageManager().queryBroadcastReceivers(broadcast, 0).get(0).activityInfo.name;
        ((BroadcastReceiver) Class.forName(receiver).getDeclaredConstructor().newInstance())
                .onReceive(activity.getApplicationContext(), broadcast);
        assertEquals(Set.of(known), downloads.getAll().keySet());
    }
}
