/*
 * Drives the VgPush plugin over the bridge while a MockWebServer stands in for the relay, which
 * tells accounts apart by the token each sends as its WebSocket subprotocol. A typical test calls
 * start, takes the service intent the plugin asked Android for, runs PushService from that intent
 * under Robolectric, and waits until the relay holds one open socket per accepted token. Messages
 * are then pushed from the relay's side of those sockets. Results are read from the notification
 * manager, the service's shared preferences and its started or stopped state. The sockets map and
 * the rejected set are shared between the relay's threads and the test thread, and the relay and
 * any service are torn down after each test.
 */
package win.karatel.vanishgram.signal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.time.Duration;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

import win.karatel.vanishgram.BridgeTest;

/** VgPush as the web layer calls it; MockWebServer plays the relay, keyed by each account's token. */
@RunWith(RobolectricTestRunner.class)
public class VgPushTest extends BridgeTest {
    /**
     * Its dispatcher runs on the server's own threads, which is why the collections it reads and
     * writes are concurrent.
     */
    private final MockWebServer relay = new MockWebServer();
    /** The relay's side of each open socket, by token. */
    private final Map<String, WebSocket> sockets = new ConcurrentHashMap<>();
    /**
     * Tokens in this set get a 401 instead of a WebSocket upgrade; tests fill it before run, so
     * the service meets the refusal on its first connect.
     */
    private final Set<String> rejected = ConcurrentHashMap.newKeySet();
    /**
     * Set only by run, so it stays null in tests that never start the service; hence the null
     * check on teardown.
     */
    private ServiceController<PushService> service;

    @Before
    public void startRelay() throws Exception {
        relay.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest request) {
                // The token arrives as the WebSocket subprotocol, so it is also the key into
                // sockets and rejected.
                String token = request.getHeader("Sec-WebSocket-Protocol");
                if (rejected.contains(token)) return new MockResponse().setResponseCode(401);
                return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
                    // A socket is stored only once the upgrade completes, so a token present in
                    // sockets means that account's connection is live.
                    @Override public void onOpen(WebSocket ws, Response response) { sockets.put(token, ws); }
                });
            }
        });
        relay.start();
        // Granted up front so notifications can be posted; requestPermission revokes it to reach
        // the prompt path.
        shadowOf(ctx()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    @After
    public void stopRelay() throws Exception {
        if (service != null) service.destroy();
        relay.shutdown();
    }

    private static Application ctx() {
        return RuntimeEnvironment.getApplication();
    }

    private static JSONObject account(String id, String label) throws Exception {
        return new JSONObject().put("id", id).put("token", "tok-" + id).put("label", label);
    }

    private String base() {
        // The root URL ends in a slash; dropping it gives a base to which the service adds /v1/ws,
        // as the socket test checks.
        return relay.url("/").toString().replaceAll("/$", "");
    }

    /**
     * With no accounts this call clears the stored config and stops the service, as the stop test
     * shows.
     */
    private JSONObject start(String mode, JSONObject... accounts) throws Exception {
        return call("VgPush", "start", new JSONObject()
                .put("base", base())
                .put("mode", mode)
                .put("accounts", new JSONArray(accounts)));
    }

    /** VgPush.start, then the service that it asked Android for, run as Android would. */
    private void run(String mode, JSONObject... accounts) throws Exception {
        assertTrue(start(mode, accounts).getBoolean("success"));
        Intent started = shadowOf(ctx()).getNextStartedService();
        assertEquals(PushService.class.getName(), started.getComponent().getClassName());
        // Replays the plugin's intent into a real service instance, running create and then
        // startCommand as Android would for a started service.
        service = Robolectric.buildService(PushService.class, started).create().startCommand(0, 1);
        for (JSONObject a : accounts) {
            String token = a.optString("token");
            // A rejected token never reaches onOpen, so waiting for it would only time out.
            if (!rejected.contains(token)) until(() -> sockets.containsKey(token));
        }
    }

    private interface Check { boolean done() throws Exception; }

    /**
     * Polls check until it holds or ten seconds pass, sleeping between looper steps so relay and
     * service threads can make progress.
     */
    private static void until(Check check) throws Exception {
        long deadline = System.nanoTime() + Duration.ofSeconds(10).toNanos();
        while (!check.done()) {
            if (System.nanoTime() > deadline) throw new AssertionError("timed out");
            // moves the main looper's clock on too, so reconnect backoff passes
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
    }

    private static JSONObject config() throws Exception {
        // Reads back the JSON the service persisted under CFG; an absent value becomes an empty
        // object.
        return new JSONObject(PushService.prefs(ctx()).getString(PushService.CFG, "{}"));
    }

    private static String messageText() {
        NotificationManager nm = (NotificationManager) ctx().getSystemService(Context.NOTIFICATION_SERVICE);
        // Message notifications are looked up by id 2, separately from the foreground one; null
        // means none is showing.
        Notification n = shadowOf(nm).getNotification(2);
        return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private void send(String account, String id, String from) throws Exception {
        sockets.get("tok-" + account).send(new JSONObject().put("type", "message")
                .put("message", new JSONObject().put("id", id).put("from", from)).toString());
    }

    private static boolean seen(String id) {
        // The seen list is stored as one string, so the id is matched with its quotes to keep m1
        // from matching inside m10.
        return PushService.prefs(ctx()).getString(PushService.SEEN, "").contains("\"" + id + "\"");
    }

    @Test
    public void requestPermission() throws Exception {
        JSONObject granted = call("VgPush", "requestPermission", new JSONObject());
        assertTrue(granted.getJSONObject("data").getBoolean("granted"));

        // With the permission revoked, the plugin must prompt through the activity, so the reply
        // waits until the result is fed back by hand below.
        shadowOf(ctx()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        String id = post("VgPush", "requestPermission", new JSONObject());
        ShadowActivity activity = shadowOf(app.get());
        until(() -> activity.getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest prompt = activity.getLastRequestedPermission();
        // A denied prompt still yields a successful call, only with granted set to false.
        app.get().onRequestPermissionsResult(prompt.requestCode, prompt.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        JSONObject denied = reply(id);
        assertTrue(denied.toString(), denied.getBoolean("success"));
        assertFalse(denied.getJSONObject("data").getBoolean("granted"));
    }

    @Test
    public void startOpensOneSocketPerAccountAndStopClears() throws Exception {
        run("full", account("a", "A"), account("b", "B"));
        // The start request is persisted as given: base, mode and both accounts.
        JSONObject cfg = config();
        assertEquals(base(), cfg.getString("base"));
        assertEquals("full", cfg.getString("mode"));
        assertEquals(2, cfg.getJSONArray("accounts").length());
        // Read from the service's foreground notification, not the message notification under id
        // 2.
        Notification live = shadowOf(service.get()).getLastForegroundNotification();
        assertTrue((live.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        Set<String> tokens = new HashSet<>();
        for (int i = 0; i < 2; i++) {
            // The two upgrades arrive in no fixed order, so their tokens are compared as a set.
            RecordedRequest upgrade = relay.takeRequest();
            assertEquals("/v1/ws", upgrade.getPath());
            assertEquals("websocket", upgrade.getHeader("Upgrade"));
            tokens.add(upgrade.getHeader("Sec-WebSocket-Protocol"));
        }
        assertEquals(Set.of("tok-a", "tok-b"), tokens);

        // An empty account list clears the stored config and stops the service.
        assertTrue(start("full").getBoolean("success"));
        assertFalse(PushService.hasConfig(ctx()));
        assertEquals(PushService.class.getName(), shadowOf(ctx()).getNextStoppedService().getComponent().getClassName());

        assertTrue(start("full", account("a", "A")).getBoolean("success"));
        assertTrue(PushService.hasConfig(ctx()));
        // stop has the same effect as an empty start: config gone, service stopped.
        assertTrue(call("VgPush", "stop", new JSONObject()).getBoolean("success"));
        assertFalse(PushService.hasConfig(ctx()));
        assertEquals(PushService.class.getName(), shadowOf(ctx()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void messageNotifications() throws Exception {
        run("full", account("a", "A"), account("b", "B"));
        // While the activity is paused, an incoming message raises a notification, and a lone
        // message names its account's label.
        app.pause();
        send("a", "m1", "x");
        until(() -> "New message in A".equals(messageText()));
        // A second fresh message, here on another account, turns the text into a count.
        send("b", "m2", "x");
        until(() -> "2 new messages".equals(messageText()));
        // repeated and own messages count for nothing: the next fresh one makes three
        send("b", "m2", "x");
        send("b", "m3", "b");
        send("b", "m4", "x");
        until(() -> "3 new messages".equals(messageText()));

        // Resuming removes the message notification; a message arriving while resumed is recorded
        // as seen without raising one.
        app.resume();
        assertNull(messageText());
        send("a", "m5", "x");
        until(() -> seen("m5"));
        // seen can flip before a notification would appear, so a short wait plus idling gives a
        // late one time to show before asserting there is none.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(messageText());

        // After the resume the count starts over: one message gives the single-account wording
        // again.
        app.pause();
        send("b", "m6", "x");
        until(() -> "New message in B".equals(messageText()));

        // mode "hidden", taken up by the running sockets, names no account
        app.resume();
        // The resume beforehand clears the pending notification, so m7 is the first of a new
        // count.
        assertTrue(start("hidden", account("a", "A"), account("b", "B")).getBoolean("success"));
        app.pause();
        send("a", "m7", "x");
        until(() -> "New message".equals(messageText()));
    }

    @Test
    public void rejectedAccountsAreDropped() throws Exception {
        // Added before run, so tok-b's first upgrade already gets a 401.
        rejected.add("tok-b");
        run("hidden", account("a", "A"), account("b", "B"));
        // A 401 on upgrade removes that account from the stored config while account a stays.
        until(() -> config().getJSONArray("accounts").length() == 1);
        assertEquals("a", config().getJSONArray("accounts").getJSONObject(0).getString("id"));

        // A close with code 4002 from the relay also drops the account; with none left, the
        // service stops itself.
        sockets.get("tok-a").close(4002, "rejected");
        until(() -> config().getJSONArray("accounts").length() == 0);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void otherClosesReconnect() throws Exception {
        run("full", account("a", "A"));
        // Removed first, so the wait below ends only when a fresh socket for account a opens.
        WebSocket first = sockets.remove("tok-a");
        first.close(1001, "going away");
        until(() -> sockets.containsKey("tok-a"));
        // Two upgrades in all, the first connection and one reconnect, and the account remains
        // configured.
        assertEquals(2, relay.getRequestCount());
        assertTrue(PushService.hasConfig(ctx()));

        // one account: the notification names none
        app.pause();
        send("a", "m1", "x");
        until(() -> "New message".equals(messageText()));
    }

    @Test
    public void bootStartsServiceOnlyWithAccounts() throws Exception {
        // Addressed to this package so the app's own boot receiver gets it; idling the main looper
        // delivers it.
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(ctx().getPackageName());
        ctx().sendBroadcast(boot);
        shadowOf(Looper.getMainLooper()).idle();
        // Without a stored config, boot starts no service.
        assertNull(shadowOf(ctx()).getNextStartedService());

        // saveConfig writes the same store that start uses; one account is enough for boot to
        // start PushService.
        PushService.saveConfig(ctx(), new JSONObject().put("accounts", new JSONArray().put(account("a", "A"))));
        ctx().sendBroadcast(boot);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PushService.class.getName(), shadowOf(ctx()).getNextStartedService().getComponent().getClassName());
    }
}
