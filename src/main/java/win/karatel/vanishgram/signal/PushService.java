/*
 * Holds one WebSocket per configured account and turns incoming message events into a local
 * notification. start launches the service; onStartCommand goes foreground and then calls sync,
 * which reads the stored config and opens, keeps or closes Conn sockets to match it. Conn
 * callbacks arrive on OkHttp threads and post notification, config and reconnect work to the
 * main-thread handler, which keeps the conns map confined to that thread. Message ids are
 * de-duplicated in preferences through fresh. A rejected account is removed from the config by
 * drop, and the service re-syncs. Static state (instance, appVisible) lets the app's own code
 * reach the running service.
 */
package win.karatel.vanishgram.signal;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps a WebSocket to each configured account's relay feed alive in the background (a foreground
 * service with a small persistent notification), and raises a local "new message" notification when
 * a message arrives while the app isn't in front. The config (accounts + relay base, and each token)
 * is stored via {@link #saveConfig}; this only holds the receive socket + basic notification —
 * it never decrypts. A close code 4002 or an HTTP 401 drops that account from the config.
 */
public class PushService extends Service {
  /**
   * Preferences file name. CFG holds the config as a JSON string, and SEEN holds a JSON array of
   * message ids already handled.
   */
  static final String PREFS = "vg_push";
  static final String CFG = "cfg";
  static final String SEEN = "seen";
  private static final String CH_LIVE = "vg_live";
  private static final String CH_MSG = "vg_msg";
  /**
   * Because every message notification uses MSG_ID, each new one replaces the previous one instead
   * of stacking.
   */
  private static final int LIVE_ID = 1;
  private static final int MSG_ID = 2;

  /** True while the app UI is in front; the service then raises no notifications. */
  static volatile boolean appVisible = false;
  /**
   * Set in onCreate and cleared in onDestroy. The static helpers do nothing to the service while
   * it is null.
   */
  private static PushService instance;

  /**
   * sync, drop, show and reconnects all run through this main-thread handler, so conns and the
   * Conn sockets are only changed from that thread.
   */
  private final Handler main = new Handler(Looper.getMainLooper());
  private final HashMap<String, Conn> conns = new HashMap<>();
  private OkHttpClient http;
  /**
   * Count shown in the message notification. It is reset to 0 by onAppVisible(true).
   */
  private int unread = 0;

  // ---- config persistence ----

  static SharedPreferences prefs(Context c) {
    return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  public static void saveConfig(Context c, JSONObject config) {
    // Replaces the whole config but leaves running sockets untouched; reload must be called for
    // the change to take effect.
    prefs(c).edit().putString(CFG, config.toString()).apply();
  }

  static boolean hasConfig(Context c) {
    try {
      // Malformed JSON, a missing "accounts" key or an empty array all give false.
      JSONArray a = new JSONObject(prefs(c).getString(CFG, "{}")).optJSONArray("accounts");
      return a != null && a.length() > 0;
    } catch (Throwable t) {
      return false;
    }
  }

  static void clearConfig(Context c) {
    // Clears the seen-id list as well, so ids delivered later will notify again.
    prefs(c).edit().remove(CFG).remove(SEEN).apply();
  }

  // ---- lifecycle ----

  public static void start(Context c) {
    Intent i = new Intent(c, PushService.class);
    // From API 26 a background start must use startForegroundService, after which startForeground
    // must follow promptly; onStartCommand does this first.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) c.startForegroundService(i);
    else c.startService(i);
  }

  public static void stop(Context c) {
    c.stopService(new Intent(c, PushService.class));
  }

  static void onAppVisible(Context c, boolean visible) {
    appVisible = visible;
    if (visible) {
      ((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(MSG_ID);
      PushService s = instance;
      // Resetting unread makes the next notification read "New message" again.
      if (s != null) s.unread = 0;
    }
  }

  /** Re-read the config and reconcile connections (call after the config changes). */
  static void reload() {
    PushService s = instance;
    // Runs sync on the main thread alongside the other conns changes. If the service is not
    // running this does nothing; a later start syncs anyway.
    if (s != null) s.main.post(s::sync);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    instance = this;
    // A ping every 30 s keeps the idle socket alive and detects a dead link. A read timeout of 0
    // disables the timeout, so a quiet feed is not closed.
    http = new OkHttpClient.Builder()
        .pingInterval(30, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .build();
    channels();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Going foreground comes before sync, because sync may call stopSelf when no accounts remain.
    Notification live = live();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      // Android 14+: the foreground service type must be given; this one holds a messaging connection.
      startForeground(LIVE_ID, live, ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING);
    } else {
      startForeground(LIVE_ID, live);
    }
    sync();
    // START_STICKY asks the system to recreate the service after it is killed. The intent argument
    // may then be null, and it is not used here.
    return START_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public void onDestroy() {
    instance = null;
    // Marking each Conn stopped makes any reconnect already posted to the handler return without
    // opening a socket.
    for (Conn c : new ArrayList<>(conns.values())) c.stop();
    conns.clear();
    super.onDestroy();
  }

  // ---- notifications ----

  private void channels() {
    // Below API 26 there are no channels; builder then creates notifications without one.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    // Quiet keep-alive channel; high-importance message channel.
    NotificationChannel low = new NotificationChannel(CH_LIVE, "Connection", NotificationManager.IMPORTANCE_MIN);
    low.setDescription("Shown while Vanishgram waits for new messages in the background");
    low.setShowBadge(false);
    nm.createNotificationChannel(low);
    NotificationChannel msg = new NotificationChannel(CH_MSG, "Messages", NotificationManager.IMPORTANCE_HIGH);
    msg.setShowBadge(true);
    nm.createNotificationChannel(msg);
  }

  private PendingIntent open() {
    // Reuse the launcher intent so tapping a notification brings the app's task to the front.
    Intent i = getPackageManager().getLaunchIntentForPackage(getPackageName());
    // If no launcher activity exists, an empty intent is used instead.
    if (i == null) i = new Intent();
    else i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    // Android 12+ requires a mutability flag. With request code 0, both notifications share one
    // PendingIntent, and UPDATE_CURRENT refreshes it.
    int flags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
    return PendingIntent.getActivity(this, 0, i, flags);
  }

  private Notification.Builder builder(String channel) {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        ? new Notification.Builder(this, channel) : new Notification.Builder(this);
  }

  private Notification live() {
    return builder(CH_LIVE)
        .setSmallIcon(android.R.drawable.stat_notify_chat)
        .setContentTitle("Vanishgram")
        .setContentText("Waiting for new messages")
        .setContentIntent(open())
        .setOngoing(true)
        .setShowWhen(false)
        .build();
  }

  private void show(String label, String mode) {
    // The count is raised before the permission check, so it grows even when nothing is posted.
    unread++;
    // "hidden" shows only the count; other modes name the account for a single unread message.
    String text = unread == 1 ? "New message" : unread + " new messages";
    if (!"hidden".equals(mode) && label != null && !label.isEmpty() && unread == 1) {
      text = "New message in " + label;
    }
    Notification.Builder b = builder(CH_MSG)
        .setSmallIcon(android.R.drawable.stat_notify_chat)
        .setContentTitle("Vanishgram")
        .setContentText(text)
        .setContentIntent(open())
        .setAutoCancel(true)
        .setNumber(unread);
    // Without channels, priority must be set on each notification to get heads-up behavior.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) b.setPriority(Notification.PRIORITY_HIGH);
    // On API 33+ without POST_NOTIFICATIONS granted, this returns silently and nothing is shown.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        && checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
        != PackageManager.PERMISSION_GRANTED) return;
    ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(MSG_ID, b.build());
  }

  // ---- connection management ----

  private JSONObject config() {
    try {
      // A stored config that is malformed yields an empty object, which sync treats as having no
      // accounts, so the service stops.
      return new JSONObject(prefs(this).getString(CFG, "{}"));
    } catch (Throwable t) {
      return new JSONObject();
    }
  }

  /** Reconcile live connections with the saved config: open new accounts, close removed ones. */
  private void sync() {
    // A drop or reload that runs after onDestroy must not open sockets that nothing would stop.
    if (instance != this) return;
    JSONObject cfg = config();
    JSONArray accounts = cfg.optJSONArray("accounts");
    if (accounts == null || accounts.length() == 0) {
      stopSelf(); // nothing to listen for
      return;
    }
    // base and mode are shared by every account; mode defaults to "hidden".
    String base = cfg.optString("base", "");
    String mode = cfg.optString("mode", "hidden");
    List<String> wanted = new ArrayList<>();
    for (int i = 0; i < accounts.length(); i++) {
      JSONObject a = accounts.optJSONObject(i);
      if (a == null) continue;
      String pid = a.optString("id");
      String token = a.optString("token");
      String label = a.optString("label");
      // Entries without an id or token are skipped, so an existing socket for them is closed by
      // the loop below.
      if (pid.isEmpty() || token.isEmpty()) continue;
      wanted.add(pid);
      Conn existing = conns.get(pid);
      // If the token and base are unchanged, the socket is kept; only label and mode, which affect
      // just the notification text, are updated in place.
      if (existing != null && existing.token.equals(token) && existing.base.equals(base)) {
        existing.label = label;
        existing.mode = mode;
        continue;
      }
      // A changed token or base cancels the old socket and starts a new Conn whose backoff begins
      // at zero.
      if (existing != null) existing.stop();
      Conn c = new Conn(pid, token, label, base, mode);
      conns.put(pid, c);
      c.start();
    }
    // The keys are copied so entries can be removed during the loop.
    for (String pid : new ArrayList<>(conns.keySet())) {
      if (!wanted.contains(pid)) conns.remove(pid).stop();
    }
  }

  private void drop(String pid) {
    // Called from OkHttp callback threads, so the config rewrite and the following sync are posted
    // to the main thread.
    main.post(() -> {
      try {
        JSONObject cfg = config();
        JSONArray accounts = cfg.optJSONArray("accounts");
        JSONArray kept = new JSONArray();
        if (accounts != null) {
          for (int i = 0; i < accounts.length(); i++) {
            if (!pid.equals(accounts.optJSONObject(i).optString("id"))) kept.put(accounts.optJSONObject(i));
          }
        }
        cfg.put("accounts", kept);
        saveConfig(this, cfg);
      } catch (Throwable ignore) {}
      // sync runs even if the rewrite failed. It closes the dropped account's socket, or stops the
      // service if no accounts are left.
      sync();
    });
  }

  /** True only the first time this id is seen. Bounded so it can't grow without limit. */
  private boolean fresh(String id) {
    SharedPreferences p = prefs(this);
    // The class-wide lock serializes the read-modify-write across socket threads, so two sockets
    // receiving the same id cannot both treat it as new.
    synchronized (PushService.class) {
      try {
        JSONArray seen = new JSONArray(p.getString(SEEN, "[]"));
        for (int i = 0; i < seen.length(); i++) if (id.equals(seen.optString(i))) return false;
        JSONArray next = new JSONArray();
        // Keeps at most the last 400 old ids plus the new one. Example: 450 stored gives from =
        // 50, keeping entries 50–449, and then the new id is appended.
        int from = Math.max(0, seen.length() - 400);
        for (int i = from; i < seen.length(); i++) next.put(seen.optString(i));
        next.put(id);
        p.edit().putString(SEEN, next.toString()).apply();
        return true;
      } catch (Throwable t) {
        // If parsing fails, the id is treated as fresh, which risks a duplicate notification
        // rather than a missed one.
        return true;
      }
    }
  }

  /** One account's receive socket. */
  private final class Conn extends WebSocketListener {
    final String id;
    final String token;
    /**
     * Updated in place by sync when only the notification settings change; the volatile fields let
     * the socket threads see the new values.
     */
    volatile String label;
    final String base;
    volatile String mode;
    private WebSocket ws;
    /**
     * Set by stop, by close code 4002 or by an HTTP 401. Once true, start and retry do nothing;
     * sync must create a new Conn to reconnect.
     */
    private boolean stopped = false;
    /**
     * Drives the reconnect backoff and is reset on a successful open.
     */
    private int attempt = 0;

    Conn(String id, String token, String label, String base, String mode) {
      this.id = id;
      this.token = token;
      this.label = label;
      this.base = base;
      this.mode = mode;
    }

    void start() {
      if (stopped) return;
      // Turns a base starting with http into ws, and one starting with https into wss, then
      // appends the feed path.
      String url = base.replaceFirst("^http", "ws") + "/v1/ws";
      // The account token travels as the WebSocket subprotocol header.
      Request req = new Request.Builder().url(url).header("Sec-WebSocket-Protocol", token).build();
      ws = http.newWebSocket(req, this);
    }

    void stop() {
      stopped = true;
      // cancel drops the socket without a close handshake. OkHttp then reports onFailure, whose
      // retry does nothing because stopped is already set.
      if (ws != null) ws.cancel();
    }

    private void retry() {
      if (stopped) return;
      // Attempts 0 to 5 wait 1, 2, 4, 8, 16 and 32 s. From the sixth attempt the shift gives 64 s,
      // which is capped at 60 s. attempt is incremented after it is read.
      long delay = Math.min(60000L, 1000L << Math.min(attempt++, 6)); // 1s..60s
      // Each retry opens a new WebSocket on the main thread instead of reusing the old one.
      main.postDelayed(this::start, delay);
    }

    @Override
    public void onOpen(WebSocket s, Response r) {
      attempt = 0;
    }

    @Override
    public void onMessage(WebSocket s, String text) {
      try {
        JSONObject j = new JSONObject(text);
        if (!"message".equals(j.optString("type"))) return;
        JSONObject m = j.optJSONObject("message");
        // Events missing the message object, or sent from this same account id, raise no
        // notification.
        if (m == null || id.equals(m.optString("from"))) return;
        String mid = m.optString("id");
        // Ids are recorded before the visibility check, so messages seen while the app is in front
        // will not notify later if the feed delivers them again.
        if (mid.isEmpty() || !fresh(mid)) return;
        if (appVisible) return; // the app is in front
        // The label is passed only when more than one account is connected; with a single account,
        // the empty label gives the generic text.
        main.post(() -> show(conns.size() > 1 ? label : "", mode));
      } catch (Throwable ignore) {}
    }

    @Override
    public void onClosing(WebSocket s, int code, String reason) {
      // Echoing the close code completes the close handshake, which leads to onClosed.
      s.close(code, null);
    }

    @Override
    public void onClosed(WebSocket s, int code, String reason) {
      if (code == 4002) { // drop it from config and stop
        stopped = true;
        drop(id);
        return;
      }
      // Every other close code, including a normal close, reconnects with backoff.
      retry();
    }

    @Override
    public void onFailure(WebSocket s, Throwable t, Response r) {
      // A 401 response to the upgrade request means the token was rejected.
      if (r != null && r.code() == 401) {
        stopped = true;
        drop(id);
        return;
      }
      // Other failures, such as network loss, reconnect with backoff unless the Conn is already
      // stopped.
      retry();
    }
  }
}
