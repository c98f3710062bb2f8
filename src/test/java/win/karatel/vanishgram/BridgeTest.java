package win.karatel.vanishgram;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;

import com.getcapacitor.MessageHandler;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** Sets up MainActivity and posts plugin calls to its "androidBridge" the way the web layer does. */
public abstract class BridgeTest {
    protected ActivityController<MainActivity> app;
    private ShadowWebView web;
    private MessageHandler handler;
    private int nextCallback = 1;

    @Before
    public void startApp() {
        // Capacitor's minimum-WebView check reads the WebView package, which Robolectric leaves null
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.6723.58";
        ShadowWebView.setCurrentWebViewPackage(webView);
        app = Robolectric.buildActivity(MainActivity.class).setup();
        web = shadowOf(app.get().getBridge().getWebView());
        handler = (MessageHandler) web.getJavascriptInterface("androidBridge");
    }

    @After
    public void stopApp() {
        app.pause().stop().destroy();
    }

    /** The full reply: {callbackId, success, data} or {..., error}. */
    protected JSONObject call(String plugin, String method, JSONObject options) throws Exception {
        return reply(post(plugin, method, options));
    }

    /** Posts the call and returns its callback id. */
    protected String post(String plugin, String method, JSONObject options) throws Exception {
        String id = String.valueOf(nextCallback++);
        handler.postMessage(new JSONObject().put("callbackId", id).put("pluginId", plugin)
                .put("methodName", method).put("options", options).toString());
        return id;
    }

    protected JSONObject reply(String id) throws Exception {
        // Plugin methods run on Capacitor's own thread; the reply is evaluated on the main looper
        String prefix = "window.Capacitor.fromNative(";
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
        while (System.nanoTime() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            String js = web.getLastEvaluatedJavascript();
            if (js != null && js.startsWith(prefix)) {
                JSONObject reply = new JSONObject(js.substring(prefix.length(), js.length() - 1));
                if (id.equals(reply.optString("callbackId"))) return reply;
            }
            Thread.sleep(5);
        }
        throw new AssertionError("no reply to call " + id);
    }
}
