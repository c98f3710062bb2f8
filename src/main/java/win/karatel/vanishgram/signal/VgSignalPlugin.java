/*
 * Capacitor plugin that gives the web layer SignalEngine instances through integer handles. open()
 * makes an empty engine, which still needs create or load before use. call() looks up the engine,
 * forwards the method name and JSON arguments to Bridge.dispatch, and returns the result as a JSON
 * string.
 */
package win.karatel.vanishgram.signal;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/** One SignalEngine per handle; calls are dispatched to the engine by method name. */
@CapacitorPlugin(name = "VgSignal")
public class VgSignalPlugin extends Plugin {
    /**
     * Guarded by this plugin's lock. Handles count up from 1 and are never reused, so a closed
     * handle keeps failing instead of reaching a newer engine.
     */
    private final HashMap<Integer, SignalEngine> engines = new HashMap<>();
    private int next = 1;

    @PluginMethod
    public synchronized void open(PluginCall call) {
        int handle = next++;
        engines.put(handle, new SignalEngine());
        JSObject out = new JSObject();
        out.put("handle", handle);
        call.resolve(out);
    }

    @PluginMethod
    public synchronized void close(PluginCall call) {
        // A missing handle defaults to 0, which never maps to an engine, so closing an unknown
        // handle does nothing.
        engines.remove(call.getInt("handle", 0));
        call.resolve();
    }

    @PluginMethod
    public void call(PluginCall call) {
        try {
            final SignalEngine engine;
            // The lock is held only for the lookup, so long engine work does not block open() or
            // close(); each engine serializes its own entry points.
            synchronized (this) { engine = engines.get(call.getInt("handle", 0)); }
            String method = call.getString("method");
            if (engine == null || method == null) throw new IllegalArgumentException("bad request");
            // Omitted arguments default to an empty array.
            Object value = Bridge.dispatch(engine, method, new JSONArray(call.getString("args", "[]")));
            JSObject out = new JSObject();
            // Wrapping the value as "v" lets nulls, arrays and primitives all travel back as one
            // JSON string.
            out.put("result", new JSONObject().put("v", value).toString());
            call.resolve(out);
        } catch (Throwable t) {
            call.reject(t.getMessage() != null ? t.getMessage() : t.getClass().getSimpleName());
        }
    }
}
