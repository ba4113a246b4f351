package com.bravezo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

import standin.ServiceStandIn;
import zx.xz.AccountRepository;
import zx.xz.SessionStore;

/** The tests' harness: the service stand-in on a free port of this machine, waits, and a real login. */
public final class TestEnv {

    private TestEnv() {
    }

    /** Starts the stand-in with fresh data; call from @BeforeClass, before the app reads the setting. */
    public static void startServer() throws IOException {
        System.setProperty("api.base.url", "http://localhost:" + ServiceStandIn.start(0) + "/");
    }

    /** Runs the main looper until the app's background work makes the condition true. */
    public static void await(BooleanSupplier done) {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Logs the user in through the app's own login (InitialProgram with switchAcc) and returns the screen. */
    public static InitialProgram login(String username, String password) {
        Activity context = Robolectric.buildActivity(Activity.class).get();
        new AccountRepository(context).saveAccount(username, password);
        Intent intent = new Intent(context, InitialProgram.class).putExtra("switchAcc", true).putExtra("username", username);
        InitialProgram main = Robolectric.buildActivity(InitialProgram.class, intent).setup().get();
        await(() -> new SessionStore(main).getUserId() != null);
        return main;
    }
}
