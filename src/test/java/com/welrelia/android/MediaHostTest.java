/*
 * Checks the update dialog, push registration and speed readout of the app against a MediaHost.
 * Each case starts its own MediaHost and activities through TestSupport. tearDown destroys the
 * activities before stopping the server. startWithVersionInfo gives each update case a fresh
 * server root holding only a version-info.json, so the case alone decides what the version check
 * reads. settle then waits out the app's AsyncTasks before anything is asserted.
 */
package com.welrelia.android;

import static com.welrelia.android.TestSupport.latestDialog;
import static com.welrelia.android.TestSupport.settle;
import static com.welrelia.android.TestSupport.startMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import mediahost.MediaHost;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

/** The update check, push registration and speed test against media-host.example. */
@RunWith(RobolectricTestRunner.class)
public class MediaHostTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Null until a case starts one; a case may replace it, and tearDown stops whichever is
     * current.
     */
    private MediaHost mediaHost;

    @After
    public void tearDown() {
        TestSupport.destroyAll();
        if (mediaHost != null) {
            mediaHost.stop();
        }
    }

    /**
     * The android argument is spliced in as raw text, so it must already be a JSON object.
     * Starting MainActivity and settling lets the app's requests finish before the caller looks
     * for a dialog.
     */
    private MainActivity startWithVersionInfo(String android, String res) throws Exception {
        // MediaHost always binds ports 80 and 443, so the previous one must be stopped before
        // another can start; its activities are destroyed first.
        if (mediaHost != null) {
            TestSupport.destroyAll();
            mediaHost.stop();
        }
        Path root = folder.newFolder().toPath();
        Files.createDirectories(root.resolve("application"));
        // For example, res "yes" and android {"min_version": "31", ...} give the file {"res":
        // "yes", "android": {"min_version": "31", ...}}.
        Files.writeString(root.resolve("application/version-info.json"),
                "{\"res\": \"" + res + "\", \"android\": " + android + "}");
        mediaHost = new MediaHost(root).start();
        MainActivity activity = startMain();
        settle();
        return activity;
    }

    @Test
    public void newerMinVersionRequiresUpdate() throws Exception {
        MainActivity activity = startWithVersionInfo("{\"min_version\": \"31\", \"update_platform\": \"website\", "
                + "\"update_data\": \"http://media-host.example/update\"}", "yes");
        Dialog dialog = latestDialog();
        assertEquals("Update required", TestSupport.text(dialog, R.id.alertTitle));
        assertFalse(shadowOf(dialog).isCancelable());
        TestSupport.press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("http://media-host.example/update", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void currentVersionOrOtherAnswerShowsNoDialog() throws Exception {
        String update = "\"update_platform\": \"website\", \"update_data\": \"http://media-host.example/update\"}";
        // Each start breaks one condition of the previous case: min_version 30 instead of 31, res
        // "no" instead of "yes", and a min_version of 31a that is not a plain number.
        startWithVersionInfo("{\"min_version\": \"30\", " + update, "yes");
        startWithVersionInfo("{\"min_version\": \"31\", " + update, "no");
        startWithVersionInfo("{\"min_version\": \"31a\", " + update, "yes");
        assertNull(latestDialog());
    }

    @Test
    public void pushTokenIsRegisteredThenResent() throws Exception {
        // The default folder is enough here, since MediaHost answers the notify-subscribe path
        // without reading any file.
        mediaHost = new MediaHost().start();
        SharedPreferences common = startMain().getSharedPreferences("common-info", Context.MODE_PRIVATE);
        settle();
        String userHash = common.getString("user-hash", null);
        String token = common.getString("firebase-token", null);
        assertNotNull(token);
        // The hash and token come from the app's common-info preferences, so the single entry
        // MediaHost recorded must pair exactly those two values.
        assertEquals(Map.of(userHash, token), mediaHost.subscriptions);

        // getToken gives a new random token on every call. After clearing the record and starting
        // again, equality with the old token shows that the saved token was sent again.
        mediaHost.subscriptions.clear();
        startMain();
        settle();
        assertEquals(Map.of(userHash, token), mediaHost.subscriptions);
    }

    @Test
    public void speedTestShowsSpeedOrFailure() throws Exception {
        mediaHost = new MediaHost().start();
        SpeedActivity activity = TestSupport.start(SpeedActivity.class, null);
        settle();
        // Against the default folder, the speed test must finish with a rate ending in /s and a
        // hidden progress bar.
        assertTrue(((TextView) activity.findViewById(R.id.speedText)).getText().toString().endsWith("/s"));
        assertEquals(View.GONE, activity.findViewById(R.id.speedProgressBar).getVisibility());

        mediaHost.stop();
        // An empty temporary folder makes MediaHost answer every file request with 404, which must
        // produce the failure text.
        mediaHost = new MediaHost(folder.newFolder().toPath()).start();
        activity = TestSupport.start(SpeedActivity.class, null);
        settle();
        assertEquals("Speed test failed", ((TextView) activity.findViewById(R.id.speedText)).getText().toString());
    }
}
