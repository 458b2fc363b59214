/*
 * Gives Robolectric tests one way to set up and drive the app. startServer must run first, since
 * it records the server's base URL in the default preferences. After that, activities are built
 * from intents and tests follow the intent each one starts. The main looper only runs when asked
 * to, so waitFor is what lets posted work finish between steps. visibleTexts flattens a view tree
 * into a list of strings that tests compare.
 */
package com.server.auditor.ssh.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.server.auditor.ssh.client.app.TermiusStorage;
import com.server.auditor.ssh.client.stubs.ApiServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Starts the API stand-in on a free loopback port, points the app at it, and drives screens the
 * way a user does.
 */
public final class AppTestSupport {
    /**
     * These are the credentials that AccountFlowsTest expects to log in successfully.
     */
    public static final String EMAIL = "demo@example.com";
    public static final String PASSWORD = "demo-password";

    private AppTestSupport() {
    }

    public static ApiServer startServer() throws Exception {
        ApiServer server = new ApiServer(new File("stubs/accounts.json"));
        // Port 0 lets the system choose any free port, so runs don't clash over a fixed one.
        server.start(0);
        // commit writes synchronously, so the URL is stored before any activity is built.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(TermiusStorage.API_BASE_URL, server.getBaseUrl()).commit();
        return server;
    }

    /** Runs the main thread's tasks until the condition holds (10 s at most). */
    public static void waitFor(BooleanSupplier condition) {
        // The deadline uses wall-clock time because replies come from real threads and sockets
        // that the looper's clock doesn't track.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Each pass runs the tasks due on the main looper, which is how results posted from
            // background threads get delivered.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One more idle after the condition holds delivers anything the last check caused. That is
        // why callers use waitFor(() -> true) as a plain flush.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the activity that the given one started last. */
    public static <T extends Activity> T startNext(Activity from, Class<T> type) {
        // getNextStartedActivity removes the intent it returns, so a second call for the same
        // start gets null.
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || !type.getName().equals(next.getComponent().getClassName())) {
            throw new AssertionError("expected " + type.getSimpleName() + " to start, got " + next);
        }
        // setup takes the activity through create, start, resume and visible, so it is ready for
        // clicks.
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /** Logs in through the start screen, as the launcher opens it, and waits for the first sync. */
    public static ActivityController<MainActivity> logIn(String email, String password) {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class, launcherIntent()).setup().get();
        // Fails unless the launcher activity handed off to StartActivity.
        Activity start = startNext(launcher, com.server.auditor.ssh.client.app.StartActivity.class);
        ((EditText) start.findViewById(R.id.login_email)).setText(email);
        ((EditText) start.findViewById(R.id.login_password)).setText(password);
        start.findViewById(R.id.login_button).performClick();
        // If the start screen never finishes, the ten-second limit throws.
        waitFor(start::isFinishing);
        Intent main = shadowOf(start).getNextStartedActivity();
        // Returns the controller rather than the activity, so callers can drive pause and resume
        // later.
        return Robolectric.buildActivity(MainActivity.class, main).setup();
    }

    public static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName());
    }

    /** The texts a user sees on the screen, one a line (an empty field shows its hint). */
    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A view that is invisible or gone is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Text takes priority over the hint. An empty field with the hint Email appears as
            // "[Email]", and an empty field with no hint adds nothing.
            CharSequence shown = text.getText().length() > 0 ? text.getText()
                    : text.getHint() == null ? "" : "[" + text.getHint() + "]";
            if (shown.length() > 0) {
                texts.add(shown.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // The walk is depth-first in child order, so the list follows the layout's order.
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}
