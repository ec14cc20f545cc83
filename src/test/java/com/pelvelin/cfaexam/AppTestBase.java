/*
 * Base class for the app's Robolectric tests. The static block starts an AppServer over stubs/data
 * once and points the app's two base URLs at it through system properties. Before each test,
 * resetState restarts the server if a test stopped it and nulls the static object fields of
 * PreferenceStore, QuestionStore and GlobalState, so cached singletons and lists are rebuilt from
 * storage. The helpers launch activities, run queued main-looper work, poll for work done on
 * background threads, and read views and dialogs.
 */
package com.pelvelin.cfaexam;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.pelvelin.cfaexam.stub.AppServer;
import com.pelvelin.cfaexam.util.PreferenceStore;
import com.pelvelin.cfaexam.util.QuestionStore;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric with the server stand-in on 127.0.0.1, and clears the app's
 * static state between tests (Robolectric keeps statics within a sandbox).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Null after stopServer until the next resetState starts it again.
     */
    static AppServer server;
    static int port;

    static {
        try {
            // A failure here fails class loading, so every test of the subclass fails.
            startServer();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        System.setProperty("cfaexam.baseUrl", "http://127.0.0.1:" + port);
        System.setProperty("cfaexam.cfaBaseUrl", "http://127.0.0.1:" + port + "/cfa");
    }

    static void startServer() throws IOException {
        // Each restart passes the port recorded at the last start, which keeps the URLs set in the
        // system properties pointing at the new server.
        server = new AppServer(new File("stubs/data"), port).start();
        port = server.getPort();
    }

    static void stopServer() {
        server.stop();
        server = null;
    }

    @Before
    public void resetState() throws Exception {
        if (server == null) {
            startServer();
        }
        // Only static fields that are neither primitive nor String are nulled; PRIVACY_READ_KEY
        // keeps its text, and the boolean privacyDialogDisabled is reset by hand below.
        for (Class<?> type : new Class<?>[]{PreferenceStore.class, QuestionStore.class, GlobalState.class}) {
            for (Field field : type.getDeclaredFields()) {
                if (java.lang.reflect.Modifier.isStatic(field.getModifiers()) && !field.getType().isPrimitive()
                        && !field.getType().equals(String.class)) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        GlobalState.privacyDialogDisabled = false;
    }

    static <T extends Activity> ActivityController<T> launch(Class<T> type) {
        // setup() runs the activity through create, start and resume; idling afterwards runs the
        // work that startup posted.
        ActivityController<T> controller = Robolectric.buildActivity(type).setup();
        idle();
        return controller;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, for work on background threads. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds of a 10 ms sleep plus an idle, about 5 seconds. A condition that
        // already holds returns without sleeping.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    static void waitForToast(String text) throws InterruptedException {
        waitFor(() -> ShadowToast.showedToast(text));
    }

    static void click(View view) {
        // performClick returns false when no click listener is set, so clicking a view without a
        // handler fails the test.
        assertTrue(view.performClick());
        idle();
    }

    static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    static String text(View root, int id) {
        // Fails with ClassCastException if the id does not belong to a TextView.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static File filesFile(String name) {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
    }
}
