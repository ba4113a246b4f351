/*
 * Runs one Robolectric pass that starts the server and builds LP, then InitialProgram on a fixed
 * 360x640 dp xhdpi screen, so each PNG has the same size every run. For each screen, show prints
 * every visible text or hint depth-first through print, then draws the decor view into a bitmap.
 * NATIVE graphics mode makes that draw produce real pixels.
 */
package com.bravezo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.collections.HomeFragment;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (not a test; run it with mvn -B -q test -Dtest=StartApp): the service stand-in on this
 * machine, the launcher under Robolectric, what its screen shows (target/start.png), then alice's
 * login through the form and the feed it opens (target/feed.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        // No @BeforeClass here, so the server starts inside the test, before LP is built and reads
        // the URL.
        TestEnv.startServer();
        LP lp = Robolectric.buildActivity(LP.class).setup().get();
        show("Launcher (LP)", lp, "target/start.png");

        ((EditText) lp.findViewById(R.id.etUsername)).setText("alice");
        ((EditText) lp.findViewById(R.id.etPassword)).setText("alice-pass");
        lp.findViewById(R.id.btnLogin).performClick();
        // InitialProgram is built from the intent that LP's login click started, so the login runs
        // through the form's own path.
        InitialProgram main = Robolectric.buildActivity(InitialProgram.class, shadowOf(lp).getNextStartedActivity()).setup().get();
        // Position 0 of the feed is the story row, so more than one item means at least one post
        // has arrived.
        TestEnv.await(() -> HomeFragment.instance.feedAdapter != null && HomeFragment.instance.feedAdapter.getItemCount() > 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the thumbnails arrive
        show("Feed after logging in as alice (InitialProgram)", main, "target/feed.png");
    }

    /**
     * The bitmap takes the decor view's laid-out size; setup() has already laid the activity out,
     * and a zero width or height would make createBitmap throw.
     */
    private static void show(String title, Activity activity, String png) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + title);
        print(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   screenshot: " + png);
    }

    /**
     * isShown is false when the view or any parent is hidden, so hidden branches are skipped
     * whole. Text views, which include EditText and Button, print their text, or "(hint) " plus
     * the hint when the text is empty. Newlines become spaces, so each view takes one line. Other
     * leaf views print nothing.
     */
    private static void print(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String shown = text.getText().length() > 0 ? text.getText().toString()
                    : text.getHint() != null ? "(hint) " + text.getHint() : null;
            if (shown != null) {
                System.out.println("   " + view.getClass().getSimpleName() + ": " + shown.replace('\n', ' '));
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
