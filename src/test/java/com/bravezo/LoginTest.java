package com.bravezo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.collections.HomeFragment;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import zx.xz.SessionStore;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @BeforeClass
    public static void server() throws Exception {
        TestEnv.startServer();
    }

    @Test
    public void launcherLogsInAndShowsTheFeed() {
        LP lp = Robolectric.buildActivity(LP.class).setup().get();
        ((EditText) lp.findViewById(R.id.etUsername)).setText("alice");
        ((EditText) lp.findViewById(R.id.etPassword)).setText("alice-pass");
        lp.findViewById(R.id.btnLogin).performClick();
        Intent next = shadowOf(lp).getNextStartedActivity();
        InitialProgram main = Robolectric.buildActivity(InitialProgram.class, next).setup().get();
        TestEnv.await(() -> new SessionStore(main).getUserId() != null);
        assertEquals("101", new SessionStore(main).getUserId());
        TestEnv.await(() -> HomeFragment.instance.feedAdapter.getItemCount() > 1);
    }
}
