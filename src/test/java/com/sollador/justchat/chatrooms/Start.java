/*
 * A test with no assertions that runs the app for inspection. It reuses the WelcomeActivityTest
 * fixture and the shared idle helper. The launcher is resolved through the package manager rather
 * than named in code. The output is one console line per shown row, built from its views, and a
 * PNG file. NATIVE graphics mode is what makes draw and compress produce real pixels instead of
 * empty bitmaps.
 */
package com.sollador.justchat.chatrooms;

import static com.sollador.justchat.chatrooms.ChatActivityTest.idle;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The host's part of a start (mvn -q test -Dtest=Start): fills the database stand-in, starts the
 * manifest's launcher activity, prints the visible rows and saves target/welcome.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        // The emoji drawable e3.png serves as bob's avatar file.
        WelcomeActivityTest.fillDatabase(new File("src/main/res/drawable/e3.png").getAbsolutePath());
        Context context = RuntimeEnvironment.getApplication();
        // The launch intent is null when the manifest declares no launcher activity, and the next
        // line would then fail.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        idle();

        ListView list = (ListView) activity.findViewById(R.id.listView);
        // Waits for bob's avatar to load so the screenshot includes it. The drawable returned is
        // not used.
        WelcomeActivityTest.loadedImage((ImageView) list.getChildAt(1).findViewById(R.id.imageView2));
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Row 0 is the own, invisible entry, so only other users are printed.
            if (row.getVisibility() == View.VISIBLE) {
                System.out.println(((TextView) row.findViewById(R.id.textView)).getText()
                        + " | " + (((ImageView) row.findViewById(R.id.imageView3)).getDrawable().getConstantState()
                            == activity.getDrawable(R.drawable.online).getConstantState() ? "online" : "offline")
                        + " | new message: " + (row.findViewById(R.id.imageView4).getVisibility() == View.VISIBLE)
                        + " | favourite: " + (row.findViewById(R.id.imageView12).getVisibility() == View.VISIBLE));
            }
        }

        // Runs the main-looper tasks due within the next 300 ms, so they finish before the window
        // is drawn.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        View decor = activity.getWindow().getDecorView();
        // The decor view is sized by setup. Bitmap.createBitmap throws IllegalArgumentException if
        // the width or height is zero.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File shot = new File("target/welcome.png");
        // The path is relative to the working directory, so the target folder must already exist.
        // try-with-resources closes the stream even if compress throws.
        try (FileOutputStream out = new FileOutputStream(shot)) {
            // PNG is lossless, so the quality value of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + shot.getAbsolutePath());
    }
}
