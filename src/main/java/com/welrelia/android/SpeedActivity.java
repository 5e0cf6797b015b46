/*
 * Runs a one-off download speed test whenever the screen opens. onCreate shows the layout and
 * starts SpeedTestTask. The task reads the whole body off the main thread and counts its bytes,
 * and onPostExecute hides the spinner and shows either the rate or a failure message. No result is
 * kept between visits.
 */
package com.welrelia.android;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Measures the download speed by fetching a sample clip and timing its whole body.
 */
public class SpeedActivity extends AppCompatActivity {

    private ProgressBar speedProgressBar;
    private TextView speedText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_speed);
        speedProgressBar = findViewById(R.id.speedProgressBar);
        speedText = findViewById(R.id.speedText);

        // THREAD_POOL_EXECUTOR lets the test run alongside other AsyncTasks instead of queueing
        // behind them on the default serial executor.
        new SpeedTestTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "http://media-host.example/samples/1");
    }

    /**
     * Returns the bytes per second, or null when the request fails.
     */
    private class SpeedTestTask extends AsyncTask<String, Void, Long> {

        @Override
        protected Long doInBackground(String... params) {
            HttpURLConnection httpConn = null;
            try {
                // The clock starts before connecting, so connection setup and the wait for the
                // response count towards the measured time and lower the reported rate.
                final long start = System.nanoTime();
                httpConn = (HttpURLConnection) new URL(params[0]).openConnection();
                httpConn.setUseCaches(false);
                httpConn.setConnectTimeout(10000);
                httpConn.setReadTimeout(15000);

                // Any answer other than 200 counts as a failure, so an error page is never timed
                // as if it were the sample.
                if (httpConn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return null;
                }

                long bytes = 0;
                final byte[] buffer = new byte[8192];
                final InputStream in = httpConn.getInputStream();
                int read;
                // Bytes are only counted, not kept, and the same 8192-byte buffer is reused for
                // every read.
                while ((read = in.read(buffer)) != -1) {
                    bytes += read;
                }
                in.close();

                // The elapsed time is clamped to at least 1 ns so the division below can never be
                // by zero.
                final long nanos = Math.max(1, System.nanoTime() - start);
                // Multiplying before dividing keeps precision. For example, 5,000,000 bytes in
                // 2,500,000,000 ns gives 5,000,000 × 1,000,000,000 / 2,500,000,000 = 2,000,000
                // bytes per second. The product stays within a long for bodies up to about 9.2
                // billion bytes.
                return bytes * 1000000000L / nanos;
            } catch (final IOException ignore) {
                return null;
            } finally {
                if (httpConn != null) {
                    httpConn.disconnect();
                }
            }
        }

        @Override
        protected void onPostExecute(Long bytesPerSecond) {
            super.onPostExecute(bytesPerSecond);
            speedProgressBar.setVisibility(View.GONE);
            if (bytesPerSecond == null) {
                speedText.setText("Speed test failed");
            } else {
                speedText.setText(Formatter.formatShortFileSize(SpeedActivity.this, bytesPerSecond) + "/s");
            }
        }
    }
}
