package com.server.auditor.ssh.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.server.auditor.ssh.client.stubs.ApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as the launcher does, with the API stand-in running, and prints what the
 * screen shows. Not a test: run it with the README's start command. -Dlogin=email:password
 * logs in through the start screen first.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        ApiServer server = AppTestSupport.startServer();
        try {
            String login = System.getProperty("login", "");
            Activity shown;
            if (login.contains(":")) {
                shown = AppTestSupport.logIn(login.substring(0, login.indexOf(':')),
                        login.substring(login.indexOf(':') + 1)).get();
            } else {
                shown = Robolectric.buildActivity(MainActivity.class, AppTestSupport.launcherIntent()).setup().get();
            }
            AppTestSupport.waitFor(() -> true);
            Intent next = shadowOf(shown).getNextStartedActivity();
            if (shown.isFinishing() && next != null) {
                shown = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                        .asSubclass(Activity.class), next).setup().get();
            }
            System.out.println("== " + shown.getClass().getSimpleName() + " ==");
            for (String text : AppTestSupport.visibleTexts(shown.getWindow().getDecorView())) {
                System.out.println(text);
            }
        } finally {
            server.stop();
        }
    }
}
