/*
 * Plays a video from the "url" extra with standard controls and remembers where playback stopped.
 * onPause stores the current position with the URL string as key, and the next onCreate for the
 * same string seeks there before starting. When ads are asked for, an interstitial is loaded in
 * the background and shown from its load callback, and onDestroy releases it.
 */
package com.welrelia.android;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

/**
 * Plays the "url" extra: a stream, a sample or a downloaded file. The playback position is kept
 * per URL in the "-progress" preferences file, which MainActivity's Clear cache empties. With the
 * "ads" extra "yes" an interstitial is shown once it has loaded.
 */
public class VideoActivity extends AppCompatActivity {

    private VideoView videoView;
    private String url;
    private InterstitialAd interstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);

        // The URL string is used as the preferences key exactly as given, so two spellings of the
        // same address keep separate positions.
        url = getIntent().getStringExtra("url");
        videoView = findViewById(R.id.videoView);

        MediaController mediaController = new MediaController(this);
        // Anchoring the controller to the video view places the playback controls over the video.
        mediaController.setAnchorView(videoView);
        videoView.setMediaController(mediaController);
        videoView.setVideoURI(Uri.parse(url));
        // resume from the kept position
        videoView.seekTo(getSharedPreferences(getResources().getString(R.string.app_id) + "-progress", Context.MODE_PRIVATE)
                .getInt(url, 0));
        // The seek happens before start, so playback begins at the kept position, or at 0 for a
        // URL that has never been saved.
        videoView.start();

        // Comparing with "yes".equals makes a missing extra mean no ads. The samples pass "no" and
        // the download dialog passes "yes".
        if ("yes".equals(getIntent().getStringExtra("ads"))) {
            // The ad is kept in a field so the listener can show it and onDestroy can release it.
            interstitialAd = new InterstitialAd(this, "YOUR_PLACEMENT_ID");
            interstitialAd.loadAd(
                    interstitialAd.buildLoadAdConfig()
                            .withAdListener(new InterstitialAdListener() {

                                @Override
                                public void onInterstitialDisplayed(Ad ad) {}

                                @Override
                                public void onInterstitialDismissed(Ad ad) {}

                                @Override
                                public void onError(Ad ad, AdError adError) {}

                                @Override
                                public void onAdLoaded(Ad ad) {
                                    // The ad is shown as soon as it has loaded, over video that is
                                    // already playing. The other callbacks are empty, so a load
                                    // error simply leaves playback running.
                                    interstitialAd.show();
                                }

                                @Override
                                public void onAdClicked(Ad ad) {}

                                @Override
                                public void onLoggingImpression(Ad ad) {}
                            })
                            .build());
        }
    }

    @Override
    protected void onPause() {
        // onPause runs every time the screen is left, so the position is saved even when the
        // activity never comes back. apply writes in the background without holding up the pause.
        super.onPause();
        // keep the position for this URL
        getSharedPreferences(getResources().getString(R.string.app_id) + "-progress", Context.MODE_PRIVATE).edit()
                .putInt(url, videoView.getCurrentPosition()).apply();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // interstitialAd stays null when ads were not asked for.
        if (interstitialAd != null) {
            interstitialAd.destroy();
        }
    }
}
