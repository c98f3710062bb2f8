/*
 * Capacitor plugin through which the web layer asks for the notification permission and
 * configures, starts and stops PushService. Starting with an empty account list is treated as a
 * stop. Foreground and background transitions of the app are forwarded to the service as a
 * visibility flag.
 */
package win.karatel.vanishgram.signal;

import android.content.Context;
import android.os.Build;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Drives the background push service: notification permission, configuration and start/stop.
 */
@CapacitorPlugin(
        name = "VgPush",
        permissions = {
                @Permission(alias = "notifications", strings = {"android.permission.POST_NOTIFICATIONS"})
        }
)
public class VgPushPlugin extends Plugin {

    // Before Android 13 (TIRAMISU), POST_NOTIFICATIONS is not a runtime permission, so it counts
    // as granted.
    private boolean granted() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || getPermissionState("notifications") == PermissionState.GRANTED;
    }

    @PluginMethod
    public void requestPermission(PluginCall call) {
        // When the permission is already held, the call resolves at once and no prompt is shown.
        if (granted()) { done(call); return; }
        // The string must match the name of the @PermissionCallback method below, or the call is
        // never resolved.
        requestPermissionForAlias("notifications", call, "afterPermission");
    }

    @PermissionCallback
    private void afterPermission(PluginCall call) { done(call); }

    private void done(PluginCall call) {
        // The permission is re-read instead of assumed, so a denial resolves with granted set to
        // false and not as a rejection.
        JSObject r = new JSObject();
        r.put("granted", granted());
        call.resolve(r);
    }

    /** Persist the account list, mode and base, then (re)start and reload the service; no accounts stops it. */
    @PluginMethod
    public void start(PluginCall call) {
        try {
            Context ctx = getContext();
            JSONArray accounts = call.getArray("accounts", new JSArray());
            // A missing or empty account list clears the saved config and stops the service.
            if (accounts.length() == 0) { stopAll(ctx); call.resolve(); return; }

            JSONObject config = new JSONObject();
            // Unset values fall back to an empty base and mode "hidden".
            config.put("base", call.getString("base", ""));
            config.put("mode", call.getString("mode", "hidden"));
            config.put("accounts", accounts);
            // The config is written before start and reload, so both happen after the new settings
            // are stored.
            PushService.saveConfig(ctx, config);
            PushService.start(ctx);
            PushService.reload();
            call.resolve();
        } catch (Throwable t) {
            // Exceptions without a message are reported by their simple class name.
            call.reject(t.getMessage() != null ? t.getMessage() : t.getClass().getSimpleName());
        }
    }

    @PluginMethod
    public void stop(PluginCall call) {
        stopAll(getContext());
        call.resolve();
    }

    private void stopAll(Context ctx) {
        // The config is cleared before the service stops.
        PushService.clearConfig(ctx);
        PushService.stop(ctx);
    }

    @Override
    protected void handleOnResume() { PushService.onAppVisible(getContext(), true); }

    @Override
    protected void handleOnPause() { PushService.onAppVisible(getContext(), false); }
}
