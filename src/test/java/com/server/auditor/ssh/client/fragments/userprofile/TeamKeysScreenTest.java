/*
 * Drives the team keys screen, opened from MainActivity's navigation, against the local ApiServer.
 * The first test changes the team's keys on the server and refreshes through pull. It expects new
 * keys to appear, and the previous list to stay when the stored API key is gone or the server is
 * down. The second test holds a request open on a bare socket, leaves the screen, and only then
 * answers. It checks that no new pool thread survives and that no exception reached the default
 * handler.
 */
package com.server.auditor.ssh.client.fragments.userprofile;

import static com.server.auditor.ssh.client.AppTestSupport.*;
import static org.junit.Assert.*;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.server.auditor.ssh.client.MainActivity;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.TermiusStorage;
import com.server.auditor.ssh.client.encryption.keyring.EncryptedKeyValueStorage;
import com.server.auditor.ssh.client.encryption.storage.ApiKeyStorage;
import com.server.auditor.ssh.client.stubs.ApiServer;
import com.server.auditor.ssh.client.synchronization.api.models.ApiKey;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class TeamKeysScreenTest {
    private ApiServer server;

    @After
    public void tearDown() {
        server.stop();
    }

    private void keys(Map<String, String> keys) {
        // Only the key map varies between calls; the team's other fields stay fixed.
        server.setTeam(EMAIL, "Ops", "Olga", "Olga", null, null, keys);
    }

    @Test
    public void listsKeysOnOpenAndOnPull() throws Exception {
        server = startServer();
        keys(Map.of("al", "ssh-ed25519 AAAA al"));
        MainActivity main = logIn(EMAIL, PASSWORD).get();
        main.findViewById(R.id.nav_team_keys).performClick();
        waitFor(() -> main.findViewById(R.id.keys_swipe_refresh_layout) != null);
        SwipeRefreshLayout swipe = main.findViewById(R.id.keys_swipe_refresh_layout);
        waitFor(() -> !swipe.isRefreshing());
        // Each key shows as two texts: its name and its public-key line.
        assertEquals(List.of("al", "ssh-ed25519 AAAA al"), visibleTexts(main.findViewById(R.id.keys_recycler)));

        keys(Map.of("al", "ssh-ed25519 AAAA al", "bo", "ssh-rsa BBBB bo"));
        pull(swipe);
        // Four texts means both keys are listed. Order isn't checked because Map.of has no fixed
        // iteration order.
        waitFor(() -> visibleTexts(swipe).size() == 4);
        List<String> listed = visibleTexts(swipe);
        assertTrue(listed.toString(), listed.containsAll(List.of("bo", "ssh-rsa BBBB bo", "al")));

        EncryptedKeyValueStorage storage = TermiusStorage.getInstance().getEncryptedKeyValueStorage();
        ApiKey key = ApiKeyStorage.getApiKey(storage);
        // With no stored key, the refresh must leave the list unchanged, even though the server
        // now holds a different key.
        ApiKeyStorage.removeApiKey(storage);
        keys(Map.of("cy", "ssh-rsa CCCC cy"));
        pull(swipe);
        waitFor(() -> !swipe.isRefreshing());
        assertEquals(listed, visibleTexts(swipe));

        ApiKeyStorage.saveApiKey(storage, key);
        // With the server stopped, the failed request must also leave the previous list in place.
        server.stop();
        pull(swipe);
        waitFor(() -> !swipe.isRefreshing());
        assertEquals(listed, visibleTexts(swipe));
    }

    @Test
    public void leavingWhileKeysLoadEndsTheRequestAndItsThreads() throws Exception {
        server = startServer();
        MainActivity main = logIn(EMAIL, PASSWORD).get();
        // Snapshot of the threads alive now, so threads started later can be told apart.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        List<Throwable> crashes = new ArrayList<>();
        Thread.UncaughtExceptionHandler crashHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e)); // the device's crash
        // A loopback socket that the test accepts and answers by hand. The request stays pending
        // for as long as the test needs.
        try (ServerSocket held = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            main.findViewById(R.id.nav_team_keys).performClick();
            waitFor(() -> main.findViewById(R.id.keys_swipe_refresh_layout) != null);
            SwipeRefreshLayout swipe = main.findViewById(R.id.keys_swipe_refresh_layout);
            waitFor(() -> !swipe.isRefreshing());
            // The value is committed now, so later requests are expected to go to the held socket.
            TermiusStorage.getInstance().getInsensitiveKeyValueRepository().edit().putString(
                    TermiusStorage.API_BASE_URL, "http://localhost:" + held.getLocalPort() + "/api/v1/").commit();
            pull(swipe);
            // accept blocks until the app connects, which proves the refresh request is in flight.
            Socket request = held.accept(); // held until the user has left the screen
            main.findViewById(R.id.nav_profile).performClick();
            waitFor(() -> main.findViewById(R.id.keys_swipe_refresh_layout) == null);
            // The reply arrives only after the fragment is gone, which is the case this test
            // exercises.
            answer(request, "{\"objects\":[]}");
            // Threads named pool- come from Executors' default factory. The wait ends once every
            // new one has ended.
            waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                    .noneMatch(t -> !before.contains(t) && t.getName().startsWith("pool-")));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(crashHandler);
        }
        assertEquals(List.of(), crashes);
    }

    private static void answer(Socket request, String json) throws Exception {
        try (request) {
            BufferedReader in = new BufferedReader(new InputStreamReader(request.getInputStream()));
            // Reads lines up to the blank line that ends the headers; any request body is left
            // unread.
            while (!in.readLine().isEmpty()) {
                // the request's headers
            }
            // Content-Length counts characters here, which equals bytes because the JSON is ASCII.
            // Connection: close tells the client not to reuse the socket.
            request.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: " + json.length()
                    + "\r\nConnection: close\r\n\r\n" + json).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** What the layout does when the user's pull goes past the trigger: the refresh listener. */
    private static void pull(SwipeRefreshLayout swipe) throws Exception {
        Thread.sleep(300); // the last fetch's own end reaches the main thread first
        waitFor(() -> !swipe.isRefreshing());
        // mListener is private to SwipeRefreshLayout. If that field is ever renamed,
        // getDeclaredField throws NoSuchFieldException.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        assertTrue(swipe.isRefreshing());
    }
}
