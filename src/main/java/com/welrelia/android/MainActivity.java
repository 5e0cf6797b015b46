/*
 * Hosts the main screen and the background loops around it. A download click checks the URL, saves
 * it, sets fetchState to 1 and waits for or shows an interstitial ad, then calls startFetch. Each
 * probe result goes to a FetchResultHandler, which opens the download dialog or probes again 5 s
 * later while fetchState stays 1. Enqueued downloads are recorded in the app_id-downloads
 * preferences file; a timer task reads it every 5 s, queries DownloadManager and updates the list
 * adapter. onCreate stores a user hash and push token, starts a version check, then calls
 * setupViews.
 */
package com.welrelia.android;

import android.Manifest;
import android.app.AlarmManager;
import android.app.DownloadManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Preferences file "common-info", which holds the generated "user-hash" and the saved
     * "firebase-token".
     */
    private SharedPreferences commonPrefs;
    /**
     * Set from the input only when the download button is clicked. The ad-wait task and the
     * delayed runnable read it later, so they start the URL of that click, not the live input.
     */
    private String currentUrl;
    /**
     * Disabled while a fetch runs. Every exit path enables it again: an invalid URL, the cancel
     * button, a probe error and each dialog choice.
     */
    Button downloadButton;
    private EditText urlInput;
    private ImageView urlInputClear;
    private ProgressBar exampleProgressBar;
    private CheckBox wifiCheckBox;
    private InstallReferrerClient referrerClient;
    /**
     * Becomes true once a launch-intent URL fills the input, and this keeps the saved last_url
     * from replacing it.
     */
    private Boolean urlFromIntent = false;
    private int adShownCount = 0;
    /**
     * Holds 1 while a fetch loop should keep going, and 0 once it is cancelled, has failed or the
     * activity is destroyed. FetchResultHandler and RetryFetchRunnable check it before acting,
     * which is how a cancel stops the 5-second polling.
     */
    int fetchState = 0;
    /**
     * Holds "loading", "loaded" or "error". The ad listener and reloadAd write it. The download
     * click reads it, and so does the ad-wait task on its timer thread, to decide whether to wait
     * for an ad.
     */
    private String adState = "loading";
    LinearLayout progressLayout;
    ProgressBar progressBar;
    private ImageView progressCancelButton;
    private InterstitialAd interstitialAd;
    TextView progressTitle;
    /**
     * Created for each download click that must wait for an ad. It is stopped by its own task, by
     * the progress cancel button or in onDestroy.
     */
    private Timer adWaitTimer;
    private TimerTask adWaitTask;
    /**
     * The dialog most recently built by DownloadDialogRunnable; its option listeners read it here
     * to close it.
     */
    AlertDialog downloadDialog;
    private DownloadAdapter downloadAdapter;
    /**
     * Can be null when the system service is unavailable; the enqueue and the polling task both
     * skip their work then.
     */
    DownloadManager downloadManager;
    private Timer downloadsTimer;
    /**
     * Not private, so DownloadClickListener can run it right after an enqueue instead of waiting
     * up to 5 s for the timer.
     */
    TimerTask downloadsTask;
    private LinearLayout downloadsLayout;
    private LinearLayout tipsLayout;
    /**
     * Maps a download id to [bytes downloaded, time in seconds], taken at the first poll that saw
     * the download running; this is the ETA baseline. It is only touched inside runOnUiThread
     * runnables, so all access happens on the UI thread.
     */
    private HashMap<Long, ArrayList<Long>> speedSamples = new HashMap<>();


    /**
     * Ready means loaded and not invalidated. An adState of "loaded" alone does not ensure this,
     * so the click handler checks both.
     */
    private boolean isAdReady() {
        return interstitialAd != null && interstitialAd.isAdLoaded() && !interstitialAd.isAdInvalidated();
    }

    /**
     * Result of one header probe. url starts as the requested address. If the request throws
     * before another field is read, that field stays null and percent stays 0.
     */
    class HeaderInfo {
        /**
         * Replaced by the post-redirect address once the request gets that far.
         */
        String url;
        String contentType;
        String disposition;
        /**
         * Value of the Loading-Percent response header, or -1 when the header is absent or not an
         * integer. FetchResultHandler reads -1 on an HTML response as an error.
         */
        int percent;

        private HeaderInfo() {}
    }

    interface FetchCallback {
        void onResult(HeaderInfo headerInfo);
    }

    /**
     * Makes one header probe of a URL on a pool thread and hands the HeaderInfo to the callback on
     * the UI thread. The response body is never read.
     */
    private class HeaderFetchTask extends AsyncTask<String, Void, HeaderInfo> {

        private FetchCallback callback;


        private HeaderFetchTask(FetchCallback callback) {
            this.callback = callback;
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }


        /**
         * Always returns a HeaderInfo. Any exception is swallowed and leaves contentType null,
         * which FetchResultHandler treats as no result and retries after 5 s.
         */
        @Override
        protected HeaderInfo doInBackground(String... params) {
            HttpURLConnection connection = null;
            HeaderInfo headerInfo = new HeaderInfo();
            // Set before the request, so a failed probe still carries the address to retry.
            headerInfo.url = params[0];
            try {
                URL url = new URL(params[0]);
                connection = (HttpURLConnection) url.openConnection();
                // Redirects are followed, so the headers come from the final response. The limits
                // are 15 s to connect and 30 s to read.
                connection.setInstanceFollowRedirects(true);
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                connection.setDoOutput(false);
                connection.setUseCaches(false);
                connection.setRequestProperty("User-Agent", getUserAgent());
                connection.setRequestProperty("Private-Agent", getUserAgent());
                connection.connect();

                // This is null when the response has no Content-Type, which leaves
                // headerInfo.contentType null and leads to a retry.
                final String contentType = connection.getContentType();
                if (contentType != null)
                    headerInfo.contentType = contentType;
                boolean acceptPartialContent = false;

                final long contentLength;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    contentLength = connection.getContentLengthLong();
                } else {
                    contentLength = connection.getContentLength();
                }

                if (connection.getHeaderField("Accept-Ranges") != null) {
                    acceptPartialContent = connection.getHeaderField("Accept-Ranges").equals("bytes");
                }

                // Replaces the requested address with the one reached after redirects. The retry,
                // the download, the external viewer and Watch then all use this final URL.
                headerInfo.url = connection.getURL().toString();
                // May be null; resolveFileName then falls back to a name taken from the URL.
                headerInfo.disposition = connection.getHeaderField("Content-Disposition");
                headerInfo.percent = connection.getHeaderFieldInt("Loading-Percent", -1);
            } catch (Exception e) {
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }

            return headerInfo;
        }


        /**
         * Runs on the UI thread, so the callback may change views directly.
         */
        @Override
        protected void onPostExecute(HeaderInfo result) {
            super.onPostExecute(result);

            if (callback != null) {
                // handle result
                callback.onResult(result);
            }
        }

    }

    /**
     * Each probe gets a new FetchResultHandler that carries the wifi-only choice. The thread pool
     * executor runs it alongside the other AsyncTasks here instead of queuing it behind them.
     */
    final void startFetch(String url, boolean wifiOnly) {
        new HeaderFetchTask(new FetchResultHandler(this, wifiOnly))
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    /**
     * Asks for both storage permissions together when either one is missing. Request code 123 is
     * the one onRequestPermissionsResult matches. Before Android 6.0, permissions are granted at
     * install, so nothing is requested.
     */
    private void requestStoragePermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int hasWritePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int hasReadPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);

            boolean permissionGranted = true;

            if (hasWritePermission != PackageManager.PERMISSION_GRANTED || hasReadPermission != PackageManager.PERMISSION_GRANTED) {
                permissionGranted = false;
            }

            if (permissionGranted == false) {
                // request permissions
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                        123);
            }
        }
    }

    /**
     * Prefers the filename= value of Content-Disposition, then a name guessed from the URL, then
     * "Untitled". Example: 'attachment; filename="dir/My Clip.mp4"; size=9' splits to '"dir/My
     * Clip.mp4"', loses its quotes and becomes 'My Clip.mp4'. A filename*= parameter alone does
     * not contain the split text, so the URL is used instead.
     */
    final String resolveFileName(final String url, final String contentDisposition) {
        String fileName = null;
        if (contentDisposition != null && !TextUtils.isEmpty(contentDisposition)) {
            String[] base = contentDisposition.split("filename=");
            if (base.length >= 2) {
                String[] base2 = base[1].split(";");
                if (base2.length >= 1) {
                    fileName = base2[0].replace("\"", "").trim();
                    // keep only the last path segment of the server-supplied name
                    fileName = fileName.substring(fileName.lastIndexOf('/') + 1);
                }
            }
        }

        if (fileName == null || TextUtils.isEmpty(fileName)) {
            // Reached when the header is absent, has no filename= part, or gives an empty name
            // such as filename="".
            fileName = URLUtil.guessFileName(url, null, null).trim();
        }

        if (TextUtils.isEmpty(fileName)) {
            fileName = "Untitled";
        }

        return fileName;
    }

    private boolean isPlayServicesAvailable(Context context) {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) ==
                ConnectionResult.SUCCESS;
    }

    private Boolean isValidHttpUrl(String urlString) {
        if (Patterns.WEB_URL.matcher(urlString).matches()) {
            if (urlString.startsWith("http://") ||
                    urlString.startsWith("https://")) {
                return true;
            }
        }
        return false;
    }

    private void openUrl(String url) {
        // Opens url in whichever app handles ACTION_VIEW for it.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        startActivity(intent);
    }

    /**
     * Each fileName is its own private preferences file. defaultVal is returned when the key is
     * absent.
     */
    private String getStoredString(final String fileName, final String key, final String defaultVal) {
        SharedPreferences prefs;
        prefs = getSharedPreferences(fileName, Context.MODE_PRIVATE);
        return prefs.getString(key, defaultVal);
    }

    /**
     * With sync true, commit writes to disk before returning. Otherwise apply updates memory at
     * once and writes to disk in the background.
     */
    final void putStoredString(final String fileName, final String key, final String value, final boolean sync) {
        SharedPreferences.Editor prefs;
        prefs = getSharedPreferences(fileName, Context.MODE_PRIVATE).edit();
        prefs.putString(key, value);
        if(sync) {
            prefs.commit();
        } else {
            prefs.apply();
        }
    }

    /**
     * Shows the small spinner for 500 ms, then opens VideoActivity with "ads" set to "no", unlike
     * the Watch option of the download dialog.
     */
    private void playSample(final String url) {
        exampleProgressBar.setVisibility(View.VISIBLE);
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                try {
                    exampleProgressBar.setVisibility(View.GONE);
                } catch (Exception e) {
                }

                Intent intent = new Intent(MainActivity.this, VideoActivity.class);
                intent.putExtra("url", url);
                intent.putExtra("ads", "no");
                startActivity(intent);
            }
        }, 500);
    }

    /**
     * Repeats the isAdReady test, so a call while the ad is not ready does nothing. adShownCount
     * counts each display.
     */
    private void showAd() {
        if (interstitialAd == null || !interstitialAd.isAdLoaded() || interstitialAd.isAdInvalidated())
            return;
        adShownCount++;
        interstitialAd.show();
    }

    /**
     * A null title or message is left out, and the single OK button only dismisses the dialog.
     */
    final void showMessageDialog(final String title, final String message) {
        AlertDialog alertDialog =
                new AlertDialog.Builder(this).create();

        if (title != null)
            alertDialog.setTitle(title);

        if (message != null)
            alertDialog.setMessage(message);

        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        alertDialog.show();
    }

    /**
     * Unix time in seconds. It is the enqueue time stored for each download and also the clock for
     * the ETA samples.
     */
    public long nowSeconds() {
        return System.currentTimeMillis() / 1000L;
    }

    /**
     * Builds "app_id/versionName (Linux;Android release)"; with version 2.1 on Android 13 that is
     * "app_id/2.1 (Linux;Android 13)". The version becomes "?" only if the package lookup fails.
     */
    public String getUserAgent() {
        String appVersion = "?";
        try {
            String packageName = getPackageName();
            PackageInfo info = getPackageManager().getPackageInfo(packageName, 0);
            appVersion = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }

        return getResources().getString(R.string.app_id) + "/" + appVersion
                + " (Linux;Android " + Build.VERSION.RELEASE + ")";
    }

    /**
     * Creates a new interstitial and starts loading it. The listener only moves adState to
     * "loaded" or "error"; displaying the ad is left to showAd.
     */
    public void loadAd() {
        interstitialAd = new InterstitialAd(this, "YOUR_PLACEMENT_ID");
        // Create listeners for the Interstitial Ad
        InterstitialAdListener interstitialAdListener = new InterstitialAdListener() {

            @Override
            public void onInterstitialDisplayed(Ad ad) {}

            @Override
            public void onInterstitialDismissed(Ad ad) {}

            @Override
            public void onError(Ad ad, AdError adError) {
                adState = "error";
            }

            @Override
            public void onAdLoaded(Ad ad) {
                adState = "loaded";
            }

            @Override
            public void onAdClicked(Ad ad) {}

            @Override
            public void onLoggingImpression(Ad ad) {}
        };

        interstitialAd.loadAd(
                interstitialAd.buildLoadAdConfig()
                        .withAdListener(interstitialAdListener)
                        .build());
    }

    /**
     * Must run after setContentView, since it looks up views in that layout. It requests storage
     * permissions, starts the ad load and schedules the alarm. It wires every control and fills
     * the URL input from the intent, the saved value or the install referrer. Last, it starts the
     * 5-second download poll.
     */
    public void setupViews() {
        requestStoragePermissions();
        loadAd();
        reloadAd();

        try {
            // Request code 0 with FLAG_UPDATE_CURRENT gives the same PendingIntent on every
            // launch. setInexactRepeating therefore replaces the earlier alarm instead of adding
            // another.
            Intent intent = new Intent(this, AlarmReceiver.class);
            PendingIntent pendingIntent;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Newer Android versions require an explicit mutability flag on a PendingIntent,
                // and FLAG_IMMUTABLE exists from API 23.
                pendingIntent = PendingIntent.getBroadcast(this,0,intent,PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            } else {
                pendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            }

            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            // Inexact repeating alarms may be batched by the system, so both the first delay and
            // the hourly interval are approximate. Any failure in this block is only logged.
            if(alarmManager != null) {
                // First alarm after 15 minutes and every 1 hour
                alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_FIFTEEN_MINUTES,
                        AlarmManager.INTERVAL_HOUR, pendingIntent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);

        downloadsLayout = findViewById(R.id.downloadsLayout);
        tipsLayout = findViewById(R.id.tipsLayout);
        downloadButton = findViewById(R.id.downloadButton);
        urlInput = findViewById(R.id.urlInput);
        urlInputClear = findViewById(R.id.urlInputClear);
        progressLayout = findViewById(R.id.progressLayout);
        progressBar = findViewById(R.id.progressBar);
        progressTitle = findViewById(R.id.progressTitle);
        progressCancelButton = findViewById(R.id.progressCancelBtn);
        wifiCheckBox = findViewById(R.id.wifiCheckBox);
        exampleProgressBar = findViewById(R.id.progressBarExample);

        urlInputClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                urlInput.setText("");
                // Also unlocks the input, which an intent URL or a referrer URL disables.
                urlInput.setEnabled(true);
            }
        });

        urlInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The clear icon is shown only while the input holds text.
                urlInputClear.setVisibility((urlInput.length() > 0) ? View.VISIBLE : View.GONE);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled first, so a second tap cannot start a parallel fetch. Every later
                // branch re-enables it when its work ends.
                downloadButton.setEnabled(false);
                currentUrl = urlInput.getText().toString();

                if (isValidHttpUrl(currentUrl)) {
                    final boolean wifiOnly = wifiCheckBox.isChecked();
                    progressLayout.setVisibility(View.VISIBLE);
                    progressBar.setMax(100);
                    progressBar.setProgress(0);

                    // Saved as last_url in the app_id-download file. It is restored on the next
                    // launch and erased by Clear cache.
                    putStoredString(getResources().getString(R.string.app_id) + "-download", "last_url", currentUrl, false);
                    // Set before the ad wait, so the cancel button, which resets it, also voids a
                    // fetch that starts later.
                    fetchState = 1;

                    // Waits for an ad while it is still loading, has failed, or is reported loaded
                    // but is no longer usable; the last two cases start a new load first. Only a
                    // ready ad skips the wait: it is shown, and the fetch starts 2 s later.
                    if (adState.equals("loading") || adState.equals("error") ||
                            (adState.equals("loaded") && !isAdReady())) {
                        if (adState.equals("error") || (adState.equals("loaded") && !isAdReady())) {
                            reloadAd();
                        }
                        adWaitTimer = new Timer();
                        adWaitTask = new TimerTask() {
                            // Runs on the timer thread, first after 500 ms and then every second.
                            // While adState is "loading" it does nothing. Any other state ends the
                            // wait, so a failed load still leads to the fetch, only without an ad.
                            public void run() {
                                if (adState.equals("loading"))
                                    return;

                                if (adWaitTimer != null) {
                                    // Cancelling the timer from inside its own task makes this run
                                    // the last, so the fetch below starts once per click.
                                    adWaitTimer.cancel();
                                }

                                // Showing the ad and starting the AsyncTask have to happen on the
                                // UI thread.
                                MainActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (adState.equals("loaded") &&
                                                isAdReady()) {
                                            showAd();
                                        }

                                        startFetch(currentUrl, wifiOnly);
                                    }
                                });
                            }
                        };
                        adWaitTimer.scheduleAtFixedRate(adWaitTask, 500, 1000);
                    } else {
                        showAd();
                        // If the progress cancel button is pressed during these 2 s, this runnable
                        // still starts the fetch. FetchResultHandler then ignores the result
                        // because fetchState is 0.
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                startFetch(currentUrl, wifiOnly);
                            }
                        }, 2000);
                    }
                } else {
                    downloadButton.setEnabled(true);
                    showMessageDialog(null, "URL is invalid!");
                }
            }
        });

        // Setting fetchState to 0 makes the probe in flight and any queued retry do nothing.
        // Stopping the ad-wait timer keeps it from starting a fetch at all.
        progressCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fetchState = 0;
                downloadButton.setEnabled(true);
                progressLayout.setVisibility(View.GONE);
                if (adWaitTimer != null) {
                    adWaitTimer.cancel();
                }
            }
        });

        // URL passed in the launch intent
        Bundle extras = getIntent().getExtras();
        // A non-empty "url" extra fills the input, locks it and sets urlFromIntent, which blocks
        // the saved URL below.
        if (extras != null) {
            if (!urlFromIntent) {
                final String urlString = extras.getString("url");
                if (urlString != null && !TextUtils.isEmpty(urlString)) {
                    urlFromIntent = true;
                    urlInput.setText(urlString);
                    urlInput.setEnabled(false);
                }
            }
        }

        if (!urlFromIntent) {
            final String savedUrl = getStoredString(
                    getResources().getString(R.string.app_id) + "-download", "last_url", "http://");
            if (!("http://".equals(savedUrl))) {
                urlInput.setText(savedUrl);
            }
        }

        if (isPlayServicesAvailable(this)) {
            // "launched" is set to "yes" before the referrer is read, so the referrer is tried
            // only on the first launch, even if the connection fails. Without Play services the
            // flag is never set and this check repeats on every launch.
            if (getStoredString(getResources().getString(R.string.app_id) + "-general",
                    "launched", "no").equals("no")) {
                putStoredString(getResources().getString(R.string.app_id) + "-general",
                        "launched", "yes", false);

                // get referrer url
                referrerClient = InstallReferrerClient.newBuilder(this).build();
                referrerClient.startConnection(new InstallReferrerStateListener() {
                    @Override
                    public void onInstallReferrerSetupFinished(int responseCode) {
                        if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
                            // No error.
                            ReferrerDetails response = null;
                            try {
                                response = referrerClient.getInstallReferrer();
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }

                            if (response != null) {
                                final String referrerUrl = response.getInstallReferrer();
                                // A valid referrer URL replaces whatever the intent or the saved
                                // value put in the input, locks the input and becomes the new
                                // last_url.
                                if (!TextUtils.isEmpty(referrerUrl) && URLUtil.isValidUrl(referrerUrl)) {
                                    urlInput.setText(referrerUrl);
                                    urlInput.setEnabled(false);
                                    putStoredString(getResources().getString(R.string.app_id) + "-download", "last_url", referrerUrl, false);
                                }
                            }
                        }
                    }

                    @Override
                    public void onInstallReferrerServiceDisconnected() {
                        // No action needed.
                    }
                });
            }
        }

        findViewById(R.id.playExampleButton)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        playSample("http://media-host.example/samples/1");
                    }
                });

        findViewById(R.id.example_video_1)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        playSample("http://media-host.example/samples/1");
                    }
                });

        findViewById(R.id.example_video_2)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        playSample("http://media-host.example/samples/2");
                    }
                });

        findViewById(R.id.example_video_3)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        playSample("http://media-host.example/samples/3");
                    }
                });

        findViewById(R.id.example_video_4)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        playSample("http://media-host.example/samples/4");
                    }
                });

        RecyclerView downloadList = findViewById(R.id.download_list);

        downloadAdapter = new DownloadAdapter(this);

        downloadList.setAdapter(downloadAdapter);
        downloadList.setLayoutManager(new LinearLayoutManager(this));

        downloadsTimer = new Timer();
        // Runs on the timer thread every 5 s, and directly from DownloadClickListener. For each id
        // in the app_id-downloads file it queries DownloadManager. Rows that exist and that the
        // adapter does not report cancelled are added or refreshed; the others are removed from
        // the adapter and from the file. All view and adapter changes go through runOnUiThread.
        downloadsTask = new TimerTask() {
            public void run() {
                if (downloadManager != null) {
                    final SharedPreferences prefs =
                            getSharedPreferences(getResources().getString(R.string.app_id) + "-downloads", Context.MODE_PRIVATE);
                    Map<String, ?> list = prefs.getAll();

                    boolean gotDownload = false;

                    for(Map.Entry<String, ?> pref : list.entrySet()) {
                        boolean shown = false;
                        final DownloadManager.Query query = new DownloadManager.Query();

                        // Keys are the decimal download ids that DownloadClickListener writes. The
                        // values, the enqueue times, are not read here.
                        query.setFilterById(Long.parseLong(pref.getKey()));
                        Cursor c = downloadManager.query(query);

                        // An empty cursor means DownloadManager has no row for this id, and the id
                        // is then handled like a cancelled one below.
                        if (c.moveToFirst()) {
                            final long id = Long.parseLong(pref.getKey());
                            // An id the adapter reports as cancelled is not shown, and it is
                            // dropped below like a missing one.
                            if (!downloadAdapter.isCancelled(id)) {
                                shown = true;
                                // The column values are copied into locals because the cursor may
                                // be closed before the UI-thread runnables use them.
                                final String title = c.getString(c.getColumnIndex(DownloadManager.COLUMN_TITLE));
                                final String description = c.getString(c.getColumnIndex(DownloadManager.COLUMN_DESCRIPTION));
                                final String mediaType = c.getString(c.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE));
                                final String localUri = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                                final int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                                final int reason = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_REASON));
                                final long bytesSoFar = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                                final long totalSize = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));

                                // Looked up on this thread to choose between adding and updating;
                                // the update branch looks up the position again on the UI thread.
                                final int index = downloadAdapter.indexOfId(id);
                                if (index == -1) {

                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // A new row starts with eta -1. An estimate takes at
                                            // least three polls: one adds the row, the next
                                            // records the baseline and the one after that
                                            // computes.
                                            downloadAdapter.addItem(new DownloadItem(id, title, description, mediaType, localUri,
                                                    bytesSoFar, totalSize, status, reason, -1));
                                        }
                                    });
                                } else {

                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            int eta = -1;
                                            // Estimate only while running with 0 < bytes < total.
                                            // Any other status drops the sample, and eta is
                                            // reported as -1.
                                            if (bytesSoFar > 0 && totalSize > 0 && totalSize > bytesSoFar) {
                                                if (status == DownloadManager.STATUS_RUNNING) {
                                                    if (speedSamples.containsKey(id)) {
                                                        final ArrayList<Long> sample = speedSamples.get(id);
                                                        if (sample != null) {
                                                            // eta holds the estimated seconds remaining: the
                                                            // remaining bytes divided by the average rate since
                                                            // the first sample. Example: sampled at 1000 bytes,
                                                            // now 5000 bytes 4 s later, gives 1000 B/s; with
                                                            // 10000 total, 5000 bytes remain, so the value is 5.
                                                            final long downloadedBytes = bytesSoFar - sample.get(0);
                                                            // Seconds elapsed since the baseline poll, not since
                                                            // the enqueue.
                                                            final long downloadTime = nowSeconds() - sample.get(1);
                                                            final long remainingBytes = totalSize - bytesSoFar;
                                                            // This is integer division. Zero elapsed seconds, or
                                                            // a rate below one byte per second, divides by zero,
                                                            // and eta stays -1.
                                                            try {
                                                                eta = (int) (remainingBytes / (downloadedBytes / downloadTime));
                                                            } catch (ArithmeticException e) {
                                                            }
                                                        }
                                                    } else {
                                                        final ArrayList<Long> sample = new ArrayList<>();
                                                        sample.add(0, bytesSoFar);
                                                        sample.add(1, nowSeconds());
                                                        speedSamples.put(id, sample);
                                                    }
                                                } else {
                                                    speedSamples.remove(id);
                                                }
                                            }

                                            // Looked up again here: rows removed earlier in this poll
                                            // shift the positions.
                                            final int currentIndex = downloadAdapter.indexOfId(id);
                                            if (currentIndex != -1) {
                                                downloadAdapter.replaceItem(currentIndex, new DownloadItem(id, title, description, mediaType,
                                                        localUri, bytesSoFar, totalSize, status, reason, eta));
                                            }
                                        }
                                    });


                                }
                            }
                        }
                        // Closed on every path, including an empty cursor.
                        c.close();


                        // An id is gone when it has no row or the adapter reports it cancelled.
                        // Its row is removed and its key deleted, so it is never queried again.
                        if (!(shown)) {
                            final long goneId = Long.parseLong(pref.getKey());
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Looked up on the UI thread, where the earlier removals of
                                    // this poll have already shifted the positions.
                                    final int foundIndex = downloadAdapter.indexOfId(goneId);
                                    if (foundIndex != -1) {
                                        downloadAdapter.removeAt(foundIndex);
                                    }
                                }
                            });
                            // commit holds this timer thread until the removal is written.
                            final SharedPreferences.Editor editor = prefs.edit();

                            editor.remove(pref.getKey());
                            editor.commit();
                        } else {
                            gotDownload = true;
                        }
                    }

                    // The list is shown when at least one download was kept in this poll.
                    // Otherwise the tips are shown, which also covers an empty file.
                    if (gotDownload) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                downloadsLayout.setVisibility(View.VISIBLE);
                                tipsLayout.setVisibility(View.GONE);
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                downloadsLayout.setVisibility(View.GONE);
                                tipsLayout.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                }
            }
        };
        // The first run is immediate, then one every 5000 ms on the timer's own thread.
        downloadsTimer.scheduleAtFixedRate(downloadsTask, 0, 5000);
    }

    /**
     * Restarts loading on the existing ad and marks it "loading". With no ad object it marks
     * "error", which the ad-wait task treats as finished, so the fetch goes ahead without an ad.
     */
    public void reloadAd() {
        if (interstitialAd != null) {
            adState = "loading";
            interstitialAd.loadAd();
        } else {
            adState = "error";
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        if (id == R.id.nav_downloads) {
            final Intent intent = new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS);
            startActivity(intent);
        } else if (id == R.id.nav_speed) {
            final Intent intent = new Intent(MainActivity.this, SpeedActivity.class);
            startActivity(intent);
        } else if (id == R.id.nav_feedback) {
            // Opens this package's page in the store app. When no app handles market: links, the
            // same page opens on the web.
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
            } catch (ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
            }
        }  else if (id == R.id.nav_about) {
            openUrl("http://media-host.example/about");
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // The drawer is closed after every item, including unknown ones, and true marks the
        // selection as handled.
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Back first closes an open drawer; only when the drawer is closed does the activity
        // handle back.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setContentView must come before setupViews, which looks up views in this layout, so
        // setupViews runs last.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setTitle(getResources().getString(R.string.app_download_stream));

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        commonPrefs = getSharedPreferences("common-info", Context.MODE_PRIVATE);

        // set unique user identifier
        String uhash = commonPrefs.getString("user-hash", null);
        // A random UUID is created on the first launch and kept afterwards; it is sent as
        // user_hash with the push token.
        if (uhash == null) {
            final SharedPreferences.Editor editor = commonPrefs.edit();
            editor.putString("user-hash", UUID.randomUUID().toString());
            editor.commit();
        }

        // get firebase token
        final String fToken = commonPrefs.getString("firebase-token", null);
        // A saved token is sent again on every launch. Otherwise a token is requested, saved and
        // then sent. Both the hash and the token are appended to the query string unchanged.
        if (fToken != null) {
            // send push token to server
            new SubscribeTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "https://media-host.example/application/notify-subscribe.php?user_hash=" +
                    commonPrefs.getString("user-hash", "") + "&token=" + fToken);
        } else {
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                @Override
                public void onComplete(Task<String> task) {
                    // On failure nothing is saved, so the token is requested again on the next
                    // launch.
                    if (!task.isSuccessful()) {
                        return;
                    }

                    // get new token
                    final String token = task.getResult();

                    // An empty token is neither saved nor sent.
                    if (!(token.isEmpty())) {
                        final SharedPreferences.Editor editor = commonPrefs.edit();
                        editor.putString("firebase-token", token);
                        editor.apply();

                        // save on server
                        new SubscribeTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "https://media-host.example/application/notify-subscribe.php?user_hash=" +
                                commonPrefs.getString("user-hash", "") + "&token=" + token);
                    }
                }
            });
        }

        // The version check runs in parallel with setupViews, and its onPostExecute may show a
        // blocking update dialog over the screen.
        new VersionCheckTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "https://media-host.example/application/version-info");
        setupViews();
    }

    /**
     * Sends a request to the URL in params[0] and returns the body text when the status is 200.
     * Any other status, or an IOException, gives null.
     */
    private class SubscribeTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            String result = null;
            HttpsURLConnection httpConn = null;

            try {
                URL url = new URL(params[0]);
                // The connection is cast to HttpsURLConnection, so params[0] must be an https URL.
                httpConn = (HttpsURLConnection) url.openConnection();
                httpConn.setUseCaches(false);
                httpConn.setDefaultUseCaches(false);
                httpConn.setAllowUserInteraction(false);
                httpConn.setConnectTimeout(10000);
                httpConn.setReadTimeout(15000);
                httpConn.setDoOutput(true);
                httpConn.connect();

                if (httpConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    // read from response
                    BufferedReader reader = new BufferedReader(new InputStreamReader(
                            httpConn.getInputStream()));
                    StringBuilder response = new StringBuilder();
                    String line = "";
                    // readLine drops line endings, so each line gets "\n" back, and a non-empty
                    // body always ends with a newline.
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                        response.append("\n");
                    }
                    reader.close();
                    result = response.toString();
                }
            } catch (final IOException ignore) {
            } finally {
                if (httpConn != null) {
                    httpConn.disconnect();
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }
    }

    /**
     * Fetches the version-info document; its onPostExecute may force an update. The body is
     * returned on status 200, otherwise null.
     */
    private class VersionCheckTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            String result = null;
            HttpURLConnection httpConn = null;

            try {
                URL url = new URL(params[0]);

                httpConn = (HttpURLConnection) url.openConnection();
                httpConn.setUseCaches(false);
                httpConn.setDefaultUseCaches(false);
                httpConn.setAllowUserInteraction(false);
                httpConn.setConnectTimeout(10000);
                httpConn.setReadTimeout(15000);
                httpConn.setDoOutput(true);
                httpConn.connect();
                int responseCode = httpConn.getResponseCode();

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    // read from response
                    BufferedReader reader = new BufferedReader(new InputStreamReader(
                            httpConn.getInputStream()));
                    StringBuilder response = new StringBuilder();
                    String line = "";
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                        response.append("\n");
                    }
                    reader.close();

                    result = response.toString();

                }
            } catch (final IOException ignore) {
            } finally {
                if (httpConn != null) {
                    httpConn.disconnect();
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(final String response) {
            super.onPostExecute(response);
            if (response == null || TextUtils.isEmpty(response)) {
                return;
            }

            JSONObject firstObject = null;

            try {
                firstObject = new JSONObject(response);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (firstObject == null || !firstObject.has("res")) {
                return;
            }

            String result = null;

            try {
                result = firstObject.getString("res");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (result == null || !result.equals("yes")) {
                return;
            }

            if (!firstObject.has("android")) {
                return;
            }

            JSONObject jsonObject = null;

            try {
                jsonObject = firstObject.getJSONObject("android");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (jsonObject == null || !jsonObject.has("min_version")) {
                return;
            }

            int minimalVersion = 0;

            try {
                // A non-numeric min_version leaves 0, which skips the dialog just as a missing one
                // does.
                minimalVersion = Integer.parseInt(jsonObject.getString("min_version"));
            } catch (JSONException | NumberFormatException e) {
                e.printStackTrace();
            }

            if (minimalVersion != 0) {
                // Only a value above 30 shows the dialog: 31 does, 30 does not.
                if (minimalVersion > 30) {
                    if (!jsonObject.has("update_platform") ||
                            !jsonObject.has("update_data")) {
                        return;
                    }

                    String updatePlatform = null;
                    String updateData = null;

                    try {
                        updatePlatform = jsonObject.getString("update_platform");
                        updateData = jsonObject.getString("update_data");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (updatePlatform == null || updateData == null) {
                        return;
                    }

                    // Any platform value other than these two is ignored.
                    if (!updatePlatform.equals("playstore") &&
                            !updatePlatform.equals("website")) {
                        return;
                    }

                    // show dialog
                    AlertDialog.Builder builder =
                            new AlertDialog.Builder(MainActivity.this);

                    builder.setTitle("Update required");

                    builder.setMessage("Your application is out of date and needs to be updated.");
                    builder.setCancelable(false);
                    // The listener is null here, and the real one is set on the button after show,
                    // so a tap does not dismiss the dialog automatically. Because the dialog is
                    // not cancelable, it cannot be closed either.
                    builder.setPositiveButton("Update", null);

                    final AlertDialog dialog = builder.show();

                    final String platform = updatePlatform;
                    final String data = updateData;

                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // For "playstore", update_data is a package name, opened in the store
                            // app or else on the web. For "website", it is opened as a URL.
                            if (platform.equals("playstore")) {
                                try {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + data)));
                                } catch (ActivityNotFoundException anfe) {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + data)));
                                }
                            } else {
                                openUrl(data);
                            }

                            // The activity closes right after, so the app cannot be used past this
                            // dialog.
                            finish();
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Setting fetchState to 0 makes any probe result or retry that arrives later do nothing.
        fetchState = 0;

        if (interstitialAd != null) {
            interstitialAd.destroy();
        }
        if (adWaitTimer != null) {
            adWaitTimer.cancel();
        }
        if (downloadsTimer != null) {
            // Stops the 5-second download poll.
            downloadsTimer.cancel();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        final int id = item.getItemId();

        // Clears the app_id-download file, which holds last_url, and the app_id-progress file. The
        // app_id-downloads list is kept, so tracked downloads stay listed.
        if (id == R.id.action_clear_cache) {
            AlertDialog cacheAlert = new AlertDialog.Builder(this).create();
            cacheAlert.setCancelable(false);
            cacheAlert.setTitle("Clear cache");
            cacheAlert.setMessage("Clear cache, such as playback positions and saved URLs.");

            cacheAlert.setButton(DialogInterface.BUTTON_POSITIVE, "Clear", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    final SharedPreferences downloadPrefs = getSharedPreferences(getResources().getString(R.string.app_id) + "-download", Context.MODE_PRIVATE);
                    downloadPrefs.edit().clear().apply();

                    final SharedPreferences videoPrefs = getSharedPreferences(getResources().getString(R.string.app_id) + "-progress", Context.MODE_PRIVATE);
                    videoPrefs.edit().clear().apply();
                    Toast.makeText(MainActivity.this, "Cleaned", Toast.LENGTH_SHORT).show();
                    dialog.dismiss();
                }
            });

            cacheAlert.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            cacheAlert.show();
            return true;
        } else if (id == R.id.action_exit) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Both permissions must come back granted. An array of another length, such as an empty one
     * from an interrupted request, counts as denied. After a denial, Grant asks again and Cancel
     * closes the activity, so the dialog returns after each refusal until both are granted or the
     * user cancels.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (requestCode == 123) {
                boolean permissionGranted = true;

                if (grantResults.length != 2) {
                    permissionGranted = false;
                } else if (grantResults[0] != PackageManager.PERMISSION_GRANTED || grantResults[1] != PackageManager.PERMISSION_GRANTED) {
                    permissionGranted = false;
                }

                if (permissionGranted == false) {
                    AlertDialog permissionAlert = new AlertDialog.Builder(this).create();
                    permissionAlert.setCancelable(false);
                    permissionAlert.setTitle("Permissions");
                    permissionAlert.setMessage("App needs these permissions to download files.");

                    permissionAlert.setButton(DialogInterface.BUTTON_POSITIVE, "Grant", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // request permissions
                            ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                            Manifest.permission.READ_EXTERNAL_STORAGE},
                                    123);
                        }
                    });

                    permissionAlert.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    });

                    permissionAlert.show();
                }
            }
        }
    }
}
