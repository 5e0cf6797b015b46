/*
 * Runs MainActivity under Robolectric against a local MediaHost and writes a PNG of what it draws.
 * MediaHost is started before the activity so that the app's first requests have a server to
 * reach. It is stopped in finally, so its ports are freed even when drawing or saving throws. The
 * screenshot is taken only after the main looper has been pumped for a while, so it shows the
 * screen after that background work.
 */
package com.welrelia.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import mediahost.MediaHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The README's start command, not a test: does the host's part and no more. It starts the
 * media-host.example stand-in, then MainActivity (with -Durl= as the launch intent's "url" extra),
 * takes it to resumed, saves the main screen to target/main-screen.png and prints what the
 * stand-in recorded.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenExample {

    @Test
    public void start() throws Exception {
        MediaHost mediaHost = new MediaHost().start();
        try {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
            String url = System.getProperty("url");
            if (url != null && !url.isEmpty()) {
                intent.putExtra("url", url);
            }
            MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
            // Up to 100 rounds of 100 ms, about ten seconds. The loop ends early once MediaHost
            // has recorded any subscription; if none arrives, nothing fails and the screen is
            // drawn anyway.
            for (int i = 0; i < 100 && mediaHost.subscriptions.isEmpty(); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(100);
            }
            shadowOf(Looper.getMainLooper()).idle();

            View screen = activity.getWindow().getDecorView();
            // Uses the decor view's laid-out size, so a zero width or height makes createBitmap
            // throw. NATIVE graphics mode is what makes draw produce real pixels.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            // FileOutputStream does not create missing folders, so target must already exist.
            try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Saved target/main-screen.png");
            System.out.println("media-host.example recorded: " + mediaHost.subscriptions);
        } finally {
            mediaHost.stop();
        }
    }
}
