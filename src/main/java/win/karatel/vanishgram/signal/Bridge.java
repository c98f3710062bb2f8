/*
 * Translates positional JSON argument arrays into calls on a SignalEngine. Byte arrays are
 * converted through a tagged base64 wrapper in both directions, and calls with no result return
 * JSONObject.NULL.
 */
package win.karatel.vanishgram.signal;

import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Dispatches a named engine call with JSON arguments and returns a JSON value (byte arrays travel
 * as `{"$u8": "<base64>"}`).
 */
final class Bridge {
    static JSONObject u8(byte[] data) throws Exception {
        // NO_WRAP keeps the base64 on one line with no trailing newline.
        return new JSONObject().put("$u8", Base64.encodeToString(data, Base64.NO_WRAP));
    }

    static byte[] bytes(Object v) throws Exception {
        if (v instanceof JSONObject) {
            JSONObject o = (JSONObject) v;
            // DEFAULT decoding accepts wrapped or unwrapped base64. A JSONObject without the key,
            // or any non-object value, falls through to the exception.
            if (o.has("$u8")) return Base64.decode(o.getString("$u8"), Base64.DEFAULT);
        }
        throw new IllegalArgumentException("expected bytes");
    }

    /**
     * Arguments are read by position, so a missing or mistyped element makes the JSONArray getter
     * throw. An unknown method name also throws, and every exception propagates to the caller.
     */
    static Object dispatch(SignalEngine e, String method, JSONArray a) throws Exception {
        switch (method) {
            case "create": e.create(); return JSONObject.NULL;
            case "load": e.load(bytes(a.get(0))); return JSONObject.NULL;
            case "save": return u8(e.save());
            // Results from the engine other than raw bytes are returned unchanged, without the u8
            // wrapper.
            case "identityKey": return e.identityKey();
            case "registrationId": return e.registrationId();
            case "newOneTimePrekeys": return e.newOneTimePrekeys(a.getInt(0));
            case "oneTimePrekeyCount": return e.oneTimePrekeyCount();
            case "rotatePrekeys": e.rotate(); return JSONObject.NULL;
            case "signedPrekey": return e.signedPrekey();
            case "kyberPrekey": return e.kyberPrekey();
            case "trust": e.trust(a.getString(0), a.getString(1)); return JSONObject.NULL;
            case "verify": return e.verify(a.getString(0), bytes(a.get(1)), a.getString(2));
            case "processBundle":
                e.processBundle(a.getString(0), a.getInt(1), a.getJSONObject(2));
                return JSONObject.NULL;
            case "encrypt": return e.encrypt(a.getString(0), bytes(a.get(1)));
            case "decrypt": {
                // The second argument is an envelope object whose integer "type" and wrapped
                // "body" bytes are unpacked; the plaintext comes back wrapped.
                JSONObject env = a.getJSONObject(1);
                return u8(e.decrypt(a.getString(0), env.getInt("type"), bytes(env.get("body"))));
            }
            case "hasSession": return e.hasSession(a.getString(0));
            case "dropSession": e.dropSession(a.getString(0)); return JSONObject.NULL;
            default: throw new IllegalArgumentException("bad request");
        }
    }
}
