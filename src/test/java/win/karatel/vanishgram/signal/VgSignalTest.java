/*
 * Exercises the VgSignal plugin through the bridge, with separate handles acting as contacts that
 * publish keys, trust each other and exchange messages. Every operation goes through one call
 * method that carries a handle, a method name and JSON-encoded args. Results come back as a JSON
 * string whose value sits under v. Byte arrays cross the bridge as objects holding base64 under
 * $u8, which u8 and bytes convert, and text wraps UTF-8 strings the same way. Handles are opened
 * and usually created before use, and two handles are introduced before either encrypts to the
 * other.
 */
package win.karatel.vanishgram.signal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import win.karatel.vanishgram.BridgeTest;

/** VgSignal as the web layer calls it: two or three handles play contacts. */
@RunWith(RobolectricTestRunner.class)
public class VgSignalTest extends BridgeTest {

    /**
     * args is sent as a JSON string rather than an array, and method is left out when null so that
     * a missing method can be tested.
     */
    private JSONObject reply(int handle, String method, Object... args) throws Exception {
        JSONObject options = new JSONObject().put("handle", handle).put("args", new JSONArray(args).toString());
        if (method != null) options.put("method", method);
        return call("VgSignal", "call", options);
    }

    private Object ok(int handle, String method, Object... args) throws Exception {
        JSONObject r = reply(handle, method, args);
        assertTrue(r.toString(), r.getBoolean("success"));
        // Unwraps data.result, which is itself JSON, to the value under v; calls expected to fail
        // go through refused instead.
        return new JSONObject(r.getJSONObject("data").getString("result")).get("v");
    }

    private String refused(int handle, String method, Object... args) throws Exception {
        JSONObject r = reply(handle, method, args);
        assertFalse(r.toString(), r.getBoolean("success"));
        // Only the error message is returned; malformed calls are expected to give bad request.
        return r.getJSONObject("error").getString("message");
    }

    private int open() throws Exception {
        return call("VgSignal", "open", new JSONObject()).getJSONObject("data").getInt("handle");
    }

    /**
     * open alone yields an empty handle; create fills it with keys, after which identity and
     * prekey queries answer.
     */
    private int created() throws Exception {
        int h = open();
        ok(h, "create");
        return h;
    }

    private static JSONObject u8(byte[] b) throws Exception {
        // NO_WRAP keeps the base64 on one line inside the JSON value.
        return new JSONObject().put("$u8", Base64.encodeToString(b, Base64.NO_WRAP));
    }

    private static byte[] bytes(Object u8) throws Exception {
        return Base64.decode(((JSONObject) u8).getString("$u8"), Base64.DEFAULT);
    }

    /** What a contact publishes, as processBundle takes it. */
    private JSONObject bundle(int h, boolean oneTime) throws Exception {
        // Each field comes from h's own queries, so the bundle reflects whichever prekeys are
        // current at that moment.
        JSONObject b = new JSONObject()
                .put("registrationId", ok(h, "registrationId"))
                .put("identityKey", ok(h, "identityKey"))
                .put("signedPrekey", ok(h, "signedPrekey"))
                .put("kyberPrekey", ok(h, "kyberPrekey"));
        // Asking for a batch of one mints a new one-time prekey; without oneTime the bundle
        // carries none.
        if (oneTime) b.put("oneTimePrekey", ((JSONArray) ok(h, "newOneTimePrekeys", 1)).get(0));
        return b;
    }

    /** a builds a session with b from b's published keys, each trusting the other. */
    private void introduce(int a, String aName, int b, String bName, JSONObject published) throws Exception {
        // Both sides trust first, because processBundle is refused when the peer's identity is
        // untrusted or mismatched, as the sessions test shows.
        ok(a, "trust", bName, ok(b, "identityKey"));
        ok(b, "trust", aName, ok(a, "identityKey"));
        ok(a, "processBundle", bName, 1, published);
    }

    private static JSONObject text(String s) throws Exception {
        return u8(s.getBytes(StandardCharsets.UTF_8));
    }

    private static String text(Object u8) throws Exception {
        return new String(bytes(u8), StandardCharsets.UTF_8);
    }

    @Test
    public void handles() throws Exception {
        int a = open();
        int b = open();
        assertNotEquals(a, b);
        ok(a, "create");
        // A null method, an unknown method, an unopened handle and a closed handle are all refused
        // with the same message.
        assertEquals("bad request", refused(a, null));
        assertEquals("bad request", refused(a, "nope"));
        assertEquals("bad request", refused(99, "create"));
        call("VgSignal", "close", new JSONObject().put("handle", a));
        assertEquals("bad request", refused(a, "identityKey"));
    }

    @Test
    public void identitySavesAndLoads() throws Exception {
        int alice = created();
        int bob = created();
        introduce(alice, "alice", bob, "bob", bundle(bob, false));
        assertEquals("hi", text(ok(bob, "decrypt", "alice", ok(alice, "encrypt", "bob", text("hi")))));

        // save returns the whole state as a u8 blob; loading it into a fresh handle restores the
        // identity, the registration id and the session with alice.
        JSONObject blob = (JSONObject) ok(bob, "save");
        int bob2 = open();
        ok(bob2, "load", blob);
        assertEquals(ok(bob, "identityKey"), ok(bob2, "identityKey"));
        assertEquals(ok(bob, "registrationId"), ok(bob2, "registrationId"));
        assertEquals("again", text(ok(bob2, "decrypt", "alice", ok(alice, "encrypt", "bob", text("again")))));

        // The blob is UTF-8 JSON, and with its v set to 2 a load is refused.
        JSONObject state = new JSONObject(new String(bytes(blob), StandardCharsets.UTF_8)).put("v", 2);
        refused(open(), "load", u8(state.toString().getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void ownPrekeys() throws Exception {
        int h = created();
        int other = created();
        String key = (String) ok(h, "identityKey");
        for (String kind : new String[] {"signedPrekey", "kyberPrekey"}) {
            JSONObject p = (JSONObject) ok(h, kind);
            assertEquals(1, p.getInt("id"));
            // pub comes back as a plain base64 string, so it is rewrapped as u8 for verify.
            JSONObject pub = u8(Base64.decode(p.getString("pub"), Base64.DEFAULT));
            // Each prekey is signed by the identity key; changing either the signed bytes or the
            // key makes verify return false.
            assertEquals(true, ok(h, "verify", key, pub, p.getString("sig")));
            assertEquals(false, ok(h, "verify", key, text("other bytes"), p.getString("sig")));
            assertEquals(false, ok(h, "verify", ok(other, "identityKey"), pub, p.getString("sig")));
        }

        // One-time prekey ids count up from 1, and the count matches how many were minted.
        JSONArray otks = (JSONArray) ok(h, "newOneTimePrekeys", 3);
        for (int i = 0; i < 3; i++) assertEquals(i + 1, otks.getJSONObject(i).getInt("id"));
        assertEquals(3, ok(h, "oneTimePrekeyCount"));
    }

    @Test
    public void rotationKeepsNewestThree() throws Exception {
        int bob = created();
        // Captured while signed and kyber prekey id 1 are current.
        JSONObject first = bundle(bob, false);
        ok(bob, "rotatePrekeys");
        ok(bob, "rotatePrekeys");
        // Two rotations take both prekeys from id 1 to id 3.
        assertEquals(3, ((JSONObject) ok(bob, "signedPrekey")).getInt("id"));
        assertEquals(3, ((JSONObject) ok(bob, "kyberPrekey")).getInt("id"));

        // prekeys 1 to 3 are kept: a first message built on 1 still decrypts
        int alice = created();
        introduce(alice, "alice", bob, "bob", first);
        assertEquals("kept", text(ok(bob, "decrypt", "alice", ok(alice, "encrypt", "bob", text("kept")))));

        // A third rotation makes id 4 current and keeps 2 to 4, so 1 is pruned and a first message
        // built on the old bundle fails.
        ok(bob, "rotatePrekeys");
        int carol = created();
        introduce(carol, "carol", bob, "bob", first);
        refused(bob, "decrypt", "carol", ok(carol, "encrypt", "bob", text("pruned")));
    }

    @Test
    public void sessions() throws Exception {
        int alice = created();
        int bob = created();
        int carol = created();
        // Without trust, processBundle fails.
        assertFalse(reply(alice, "processBundle", "bob", 1, bundle(bob, true)).getBoolean("success"));
        // Trusting bob under carol's identity key does not match bob's bundle, so the call fails
        // again and no session is left.
        ok(alice, "trust", "bob", ok(carol, "identityKey"));
        assertFalse(reply(alice, "processBundle", "bob", 1, bundle(bob, true)).getBoolean("success"));
        assertEquals(false, ok(alice, "hasSession", "bob"));

        // With the right key a session exists until dropSession removes it.
        ok(alice, "trust", "bob", ok(bob, "identityKey"));
        ok(alice, "processBundle", "bob", 1, bundle(bob, true));
        assertEquals(true, ok(alice, "hasSession", "bob"));
        ok(alice, "dropSession", "bob");
        assertEquals(false, ok(alice, "hasSession", "bob"));

        // A bundle without a one-time prekey is still enough for a session.
        introduce(carol, "carol", bob, "bob", bundle(bob, false));
        assertEquals(true, ok(carol, "hasSession", "bob"));
    }

    @Test
    public void messages() throws Exception {
        int alice = created();
        int bob = created();
        // The bundle minted one one-time prekey, which bob keeps until a message uses it, so two
        // more make three.
        introduce(alice, "alice", bob, "bob", bundle(bob, true));
        ok(bob, "newOneTimePrekeys", 2);
        assertEquals(3, ok(bob, "oneTimePrekeyCount"));

        JSONObject first = (JSONObject) ok(alice, "encrypt", "bob", text("hello"));
        // Until bob replies, alice's messages have type 3; decrypting one uses up a one-time
        // prekey (3 to 2), and replaying it is refused.
        assertEquals(3, first.getInt("type"));
        assertEquals("hello", text(ok(bob, "decrypt", "alice", first)));
        assertEquals(2, ok(bob, "oneTimePrekeyCount"));
        refused(bob, "decrypt", "alice", first);

        JSONObject back = (JSONObject) ok(bob, "encrypt", "alice", text("hi back"));
        // Once bob has answered, messages in either direction have type 2, and each decrypts only
        // once.
        assertEquals(2, back.getInt("type"));
        assertEquals("hi back", text(ok(alice, "decrypt", "bob", back)));
        refused(alice, "decrypt", "bob", back);
        JSONObject next = (JSONObject) ok(alice, "encrypt", "bob", text("next"));
        assertEquals(2, next.getInt("type"));
        assertEquals("next", text(ok(bob, "decrypt", "alice", next)));

        // Changing only the type, to 7, is enough for decrypt to refuse.
        refused(bob, "decrypt", "alice", new JSONObject(next.toString()).put("type", 7));
    }
}
