/*
 * Keeps all Signal protocol state in memory and wraps it in a few higher-level calls: minting and
 * publishing the account's own prekeys, building sessions from contact bundles, 1:1 encryption and
 * decryption, and versioned JSON persistence. Either create() or load() must run first, because
 * identity stays null until then and rotate() and the publishing getters dereference it.
 * libsignal's SessionBuilder and SessionCipher call back into the store methods while a
 * synchronized entry point already holds the instance lock. Every contact is keyed by name alone
 * and addressed as device 1.
 */
package win.karatel.vanishgram.signal;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.signal.libsignal.protocol.IdentityKey;
import org.signal.libsignal.protocol.IdentityKeyPair;
import org.signal.libsignal.protocol.InvalidKeyIdException;
import org.signal.libsignal.protocol.NoSessionException;
import org.signal.libsignal.protocol.ReusedBaseKeyException;
import org.signal.libsignal.protocol.SessionBuilder;
import org.signal.libsignal.protocol.SessionCipher;
import org.signal.libsignal.protocol.SignalProtocolAddress;
import org.signal.libsignal.protocol.ecc.ECKeyPair;
import org.signal.libsignal.protocol.ecc.ECPrivateKey;
import org.signal.libsignal.protocol.ecc.ECPublicKey;
import org.signal.libsignal.protocol.groups.state.SenderKeyRecord;
import org.signal.libsignal.protocol.kem.KEMKeyPair;
import org.signal.libsignal.protocol.kem.KEMKeyType;
import org.signal.libsignal.protocol.kem.KEMPublicKey;
import org.signal.libsignal.protocol.message.CiphertextMessage;
import org.signal.libsignal.protocol.message.PreKeySignalMessage;
import org.signal.libsignal.protocol.message.SignalMessage;
import org.signal.libsignal.protocol.state.IdentityKeyStore;
import org.signal.libsignal.protocol.state.KyberPreKeyRecord;
import org.signal.libsignal.protocol.state.PreKeyBundle;
import org.signal.libsignal.protocol.state.PreKeyRecord;
import org.signal.libsignal.protocol.state.SessionRecord;
import org.signal.libsignal.protocol.state.SignalProtocolStore;
import org.signal.libsignal.protocol.state.SignedPreKeyRecord;

/**
 * libsignal store keeping all of its state in memory; the whole state is serialised with {@link #save()}
 * and restored with {@link #load(byte[])}.
 *
 * Entry points used from the bridge synchronise on the instance.
 */
final class SignalEngine implements SignalProtocolStore {
    /**
     * Number of signed and kyber prekeys kept after a rotation, the newest included; after a
     * fourth rotation, ids 2, 3 and 4 survive and 1 is dropped.
     */
    private static final int KEEP_OLD = 3;
    /**
     * Only used to draw the registration id; key pairs come from libsignal's own generators.
     */
    private static final SecureRandom RNG = new SecureRandom();

    // Local identity and prekey material, plus per-contact sessions and trusted identity keys.
    private IdentityKeyPair identity;
    /**
     * Drawn in create() from the range 1 to 16382 inclusive, and restored verbatim by load().
     */
    private int regId;
    /**
     * spkId and kyberId always name the newest record in their maps, which signedPrekey() and
     * kyberPrekey() publish.
     */
    private int spkId;
    private int kyberId;
    /**
     * Counts upward and is persisted, so a one-time prekey id is never handed out twice, even
     * after that prekey has been removed.
     */
    private int nextOpk = 1;

    /**
     * TreeMaps order the prekeys by id, so prune() can treat the first key as the oldest.
     */
    private final TreeMap<Integer, SignedPreKeyRecord> spk = new TreeMap<>();
    private final TreeMap<Integer, KyberPreKeyRecord> kyber = new TreeMap<>();
    private final TreeMap<Integer, PreKeyRecord> opk = new TreeMap<>();
    /**
     * Keyed by contact name only; the device part of a SignalProtocolAddress is ignored
     * throughout.
     */
    private final HashMap<String, SessionRecord> sessions = new HashMap<>();
    /**
     * Serialized identity-key bytes per contact name, set by trust() and by libsignal through
     * saveIdentity().
     */
    private final HashMap<String, byte[]> trusted = new HashMap<>();
    // replay guard for PQXDH first messages; stored as "kyberId:signedPreKeyId:baseKey" strings to sidestep byte[] equality
    private final HashSet<String> usedKyber = new HashSet<>();

    // ---- SignalProtocolStore -------------------------------------------------------------------

    @Override public IdentityKeyPair getIdentityKeyPair() { return identity; }
    @Override public int getLocalRegistrationId() { return regId; }

    /**
     * The new key is always stored. REPLACED_EXISTING is reported only when a different key was
     * already on file; a first sighting or the same bytes count as NEW_OR_UNCHANGED.
     */
    @Override
    public IdentityKeyStore.IdentityChange saveIdentity(SignalProtocolAddress a, IdentityKey k) {
        byte[] prev = trusted.get(a.getName());
        trusted.put(a.getName(), k.serialize());
        if (prev == null || Arrays.equals(prev, k.serialize())) return IdentityKeyStore.IdentityChange.NEW_OR_UNCHANGED;
        return IdentityKeyStore.IdentityChange.REPLACED_EXISTING;
    }

    /**
     * The direction is ignored. A name with no stored key is untrusted, so a contact needs trust()
     * before libsignal will accept its identity when building or using a session.
     */
    @Override
    public boolean isTrustedIdentity(SignalProtocolAddress a, IdentityKey k, IdentityKeyStore.Direction d) {
        byte[] prev = trusted.get(a.getName());
        return prev != null && Arrays.equals(prev, k.serialize());
    }

    /**
     * Missing or unparsable stored bytes both yield null.
     */
    @Override
    public IdentityKey getIdentity(SignalProtocolAddress a) {
        byte[] prev = trusted.get(a.getName());
        if (prev == null) return null;
        try { return new IdentityKey(prev); } catch (Exception e) { return null; }
    }

    /**
     * Unknown ids throw. This includes a one-time prekey that libsignal already consumed and
     * removed, which makes a repeated prekey message fail here.
     */
    @Override
    public PreKeyRecord loadPreKey(int id) throws InvalidKeyIdException {
        PreKeyRecord r = opk.get(id);
        if (r == null) throw new InvalidKeyIdException("unknown one-time prekey");
        return r;
    }
    @Override public void storePreKey(int id, PreKeyRecord r) { opk.put(id, r); }
    @Override public boolean containsPreKey(int id) { return opk.containsKey(id); }
    @Override public void removePreKey(int id) { opk.remove(id); }

    @Override
    public SignedPreKeyRecord loadSignedPreKey(int id) throws InvalidKeyIdException {
        SignedPreKeyRecord r = spk.get(id);
        if (r == null) throw new InvalidKeyIdException("unknown signed prekey");
        return r;
    }
    /**
     * Returns a copy in ascending id order, so callers cannot alter the map through it.
     */
    @Override public List<SignedPreKeyRecord> loadSignedPreKeys() { return new ArrayList<>(spk.values()); }
    @Override public void storeSignedPreKey(int id, SignedPreKeyRecord r) { spk.put(id, r); }
    @Override public boolean containsSignedPreKey(int id) { return spk.containsKey(id); }
    @Override public void removeSignedPreKey(int id) { spk.remove(id); }

    @Override
    public KyberPreKeyRecord loadKyberPreKey(int id) throws InvalidKeyIdException {
        KyberPreKeyRecord r = kyber.get(id);
        if (r == null) throw new InvalidKeyIdException("unknown kyber prekey");
        return r;
    }
    @Override public List<KyberPreKeyRecord> loadKyberPreKeys() { return new ArrayList<>(kyber.values()); }
    @Override public void storeKyberPreKey(int id, KyberPreKeyRecord r) { kyber.put(id, r); }
    @Override public boolean containsKyberPreKey(int id) { return kyber.containsKey(id); }

    /**
     * Kyber prekeys are never removed after use, so each distinct combination of kyber id,
     * signed-prekey id and sender base key is accepted once. Set.add returning false means the
     * combination was already seen, and the message is rejected.
     */
    @Override
    public void markKyberPreKeyUsed(int kyberPreKeyId, int signedPreKeyId, ECPublicKey baseKey)
            throws ReusedBaseKeyException {
        String mark = kyberPreKeyId + ":" + signedPreKeyId + ":" + b64(baseKey.serialize());
        if (!usedKyber.add(mark)) throw new ReusedBaseKeyException("replayed first message");
    }

    /**
     * A missing session yields a fresh empty record that is not stored; only storeSession() puts
     * it in the map.
     */
    @Override
    public SessionRecord loadSession(SignalProtocolAddress a) {
        SessionRecord r = sessions.get(a.getName());
        return r != null ? r : new SessionRecord();
    }
    @Override
    public List<SessionRecord> loadExistingSessions(List<SignalProtocolAddress> addrs) throws NoSessionException {
        List<SessionRecord> out = new ArrayList<>();
        for (SignalProtocolAddress a : addrs) {
            SessionRecord r = sessions.get(a.getName());
            if (r == null) throw new NoSessionException("no session");
            out.add(r);
        }
        return out;
    }
    /**
     * Always empty, because every contact is a single device with id 1.
     */
    @Override public List<Integer> getSubDeviceSessions(String name) { return new ArrayList<>(); }
    @Override public void storeSession(SignalProtocolAddress a, SessionRecord r) { sessions.put(a.getName(), r); }
    @Override public boolean containsSession(SignalProtocolAddress a) { return sessions.containsKey(a.getName()); }
    @Override public void deleteSession(SignalProtocolAddress a) { sessions.remove(a.getName()); }
    @Override public void deleteAllSessions(String name) { sessions.remove(name); }

    /**
     * Group sender keys are not kept: loads return null and stores are discarded.
     */
    @Override public SenderKeyRecord loadSenderKey(SignalProtocolAddress a, UUID d) { return null; }
    @Override public void storeSenderKey(SignalProtocolAddress a, UUID d, SenderKeyRecord r) {}

    // ---- own prekey material -------------------------------------------------------------------

    /** Fresh local identity: account identity key pair, registration id, and the initial prekey set. */
    synchronized void create() throws Exception {
        // Identity must exist before rotate(), because rotate() signs the new prekeys with this
        // private key.
        ECPrivateKey priv = ECPrivateKey.generate();
        identity = new IdentityKeyPair(new IdentityKey(priv.publicKey()), priv);
        // nextInt(16382) yields 0 to 16381, so the +1 gives 1 to 16382.
        regId = RNG.nextInt(16382) + 1;
        // A fresh identity invalidates every earlier contact and session, so all maps are wiped as
        // well.
        spk.clear();
        kyber.clear();
        opk.clear();
        sessions.clear();
        trusted.clear();
        usedKyber.clear();
        // Zeroed counters make the first rotate() produce signed and kyber ids 1, and the first
        // one-time prekey id 1.
        spkId = 0;
        kyberId = 0;
        nextOpk = 1;
        rotate();
    }

    /** Mint a new signed prekey and a new kyber prekey, pruning all but the newest KEEP_OLD. */
    synchronized void rotate() throws Exception {
        // Both new prekeys share one timestamp.
        long ts = System.currentTimeMillis();
        ECKeyPair ks = ECKeyPair.generate();
        // Increment before put, so spkId names the record just added.
        spkId++;
        spk.put(spkId, new SignedPreKeyRecord(spkId, ts, ks,
                identity.getPrivateKey().calculateSignature(ks.getPublicKey().serialize())));
        KEMKeyPair km = KEMKeyPair.generate(KEMKeyType.KYBER_1024);
        kyberId++;
        kyber.put(kyberId, new KyberPreKeyRecord(kyberId, ts, km,
                identity.getPrivateKey().calculateSignature(km.getPublicKey().serialize())));
        // Pruning runs after insertion, so the newest record is never removed.
        prune(spk);
        prune(kyber);
    }

    private static void prune(TreeMap<?, ?> m) {
        while (m.size() > KEEP_OLD) m.remove(m.firstKey());
    }

    /** Mint a batch of one-time prekeys and return their publics for upload. */
    synchronized JSONArray newOneTimePrekeys(int n) throws Exception {
        // If n is zero or negative, the result is an empty array and no keys are minted.
        JSONArray arr = new JSONArray();
        for (int i = 0; i < n; i++) {
            ECKeyPair kp = ECKeyPair.generate();
            // With nextOpk at 1 and n = 3, ids 1, 2 and 3 are minted and nextOpk ends at 4.
            int id = nextOpk++;
            opk.put(id, new PreKeyRecord(id, kp));
            arr.put(new JSONObject()
                    .put("id", id)
                    .put("pub", b64(kp.getPublicKey().serialize())));
        }
        return arr;
    }

    /**
     * Counts only unconsumed one-time prekeys, since libsignal removes each one through
     * removePreKey() when a prekey message uses it.
     */
    synchronized int oneTimePrekeyCount() { return opk.size(); }

    synchronized String identityKey() { return b64(identity.getPublicKey().serialize()); }
    synchronized int registrationId() { return regId; }

    synchronized JSONObject signedPrekey() throws Exception {
        // This relies on spkId naming a present record, which holds after create() or after load()
        // of a saved state.
        SignedPreKeyRecord r = spk.get(spkId);
        return new JSONObject()
                .put("id", r.getId())
                .put("pub", b64(r.getKeyPair().getPublicKey().serialize()))
                .put("sig", b64(r.getSignature()));
    }

    synchronized JSONObject kyberPrekey() throws Exception {
        // Same lookup as signedPrekey(), but for the newest kyber prekey.
        KyberPreKeyRecord r = kyber.get(kyberId);
        return new JSONObject()
                .put("id", r.getId())
                .put("pub", b64(r.getKeyPair().getPublicKey().serialize()))
                .put("sig", b64(r.getSignature()));
    }

    // ---- contact material ---------------------------------------------------------------------

    /** Verify a Curve25519 signature made by the given (contact) identity key. */
    boolean verify(String theirIdentityKeyB64, byte[] message, String signatureB64) {
        // Any failure to decode the key or signature, or to parse the key, yields false instead of
        // an exception. No engine state is read here.
        try {
            return new ECPublicKey(unb64(theirIdentityKeyB64)).verifySignature(message, unb64(signatureB64));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Trust a contact identity under the given name. A changed identity voids that contact's existing session.
     */
    synchronized void trust(String name, String theirIdentityKeyB64) {
        // Comparison is on raw identity bytes. Re-trusting the same key keeps the session, while a
        // new key deletes it, so the next exchange must start with a fresh prekey handshake.
        byte[] prev = trusted.get(name);
        byte[] next = unb64(theirIdentityKeyB64);
        if (prev != null && !Arrays.equals(prev, next)) sessions.remove(name);
        trusted.put(name, next);
    }

    synchronized boolean hasSession(String name) {
        // A record that exists but has no sending chain counts as no session, for example one left
        // empty by loadSession().
        SessionRecord r = sessions.get(name);
        return r != null && r.hasSenderChain();
    }

    /**
     * The trusted key is forgotten too, so the contact must be trusted again before a new session
     * can form.
     */
    synchronized void dropSession(String name) {
        sessions.remove(name);
        trusted.remove(name);
    }

    /** Build a session with a contact from their prekey bundle. */
    synchronized void processBundle(String name, int deviceId, JSONObject b) throws Exception {
        // The one-time prekey is optional. Without it, id -1 and a null key are passed, and the
        // session is built from the signed and kyber prekeys only.
        JSONObject otk = b.optJSONObject("oneTimePrekey");
        JSONObject spkJ = b.getJSONObject("signedPrekey");
        JSONObject kyberJ = b.getJSONObject("kyberPrekey");
        // Missing required fields throw a JSONException, and bad base64 or key bytes throw from
        // the decoders, before any session state changes.
        PreKeyBundle bundle = new PreKeyBundle(
                b.getInt("registrationId"),
                deviceId,
                otk != null ? otk.getInt("id") : -1,
                otk != null ? new ECPublicKey(unb64(otk.getString("pub"))) : null,
                spkJ.getInt("id"),
                new ECPublicKey(unb64(spkJ.getString("pub"))),
                unb64(spkJ.getString("sig")),
                new IdentityKey(unb64(b.getString("identityKey"))),
                kyberJ.getInt("id"),
                new KEMPublicKey(unb64(kyberJ.getString("pub"))),
                unb64(kyberJ.getString("sig")));
        // SessionBuilder checks the prekey signatures and the trust of the identity, then saves
        // the session through storeSession() under this name.
        new SessionBuilder(this, addr(name)).process(bundle);
    }

    // ---- 1:1 messaging ------------------------------------------------------------------------

    synchronized JSONObject encrypt(String name, byte[] plaintext) throws Exception {
        // libsignal returns a prekey message until the contact has replied, and ordinary messages
        // afterwards; the type field tells decrypt() which parser to use.
        CiphertextMessage m = new SessionCipher(this, addr(name)).encrypt(plaintext);
        return new JSONObject()
                .put("type", m.getType())
                .put("body", Bridge.u8(m.serialize()));
    }

    synchronized byte[] decrypt(String name, int type, byte[] body) throws Exception {
        // Only the two types encrypt() can emit are accepted; decrypting a prekey message may
        // consume a one-time prekey and store a new session.
        SessionCipher sc = new SessionCipher(this, addr(name));
        if (type == CiphertextMessage.PREKEY_TYPE) return sc.decrypt(new PreKeySignalMessage(body));
        if (type == CiphertextMessage.WHISPER_TYPE) return sc.decrypt(new SignalMessage(body));
        throw new IllegalArgumentException("unsupported message type");
    }

    // ---- persistence --------------------------------------------------------------------------

    synchronized byte[] save() throws Exception {
        // JSON object keys must be strings, so the integer ids are written with String.valueOf;
        // load() turns them back with Integer.parseInt.
        JSONObject spkJ = new JSONObject();
        for (Map.Entry<Integer, SignedPreKeyRecord> e : spk.entrySet())
            spkJ.put(String.valueOf(e.getKey()), b64(e.getValue().serialize()));
        JSONObject kyberJ = new JSONObject();
        for (Map.Entry<Integer, KyberPreKeyRecord> e : kyber.entrySet())
            kyberJ.put(String.valueOf(e.getKey()), b64(e.getValue().serialize()));
        JSONObject opkJ = new JSONObject();
        for (Map.Entry<Integer, PreKeyRecord> e : opk.entrySet())
            opkJ.put(String.valueOf(e.getKey()), b64(e.getValue().serialize()));
        JSONObject sesJ = new JSONObject();
        for (Map.Entry<String, SessionRecord> e : sessions.entrySet())
            sesJ.put(e.getKey(), b64(e.getValue().serialize()));
        JSONObject trJ = new JSONObject();
        for (Map.Entry<String, byte[]> e : trusted.entrySet())
            trJ.put(e.getKey(), b64(e.getValue()));

        // Only the private identity key is written; load() derives the public half from it. The
        // version field must be 1 for load() to accept the blob.
        return new JSONObject()
                .put("v", 1)
                .put("identity", b64(identity.getPrivateKey().serialize()))
                .put("regId", regId)
                .put("spkId", spkId)
                .put("kyberId", kyberId)
                .put("nextOpk", nextOpk)
                .put("spk", spkJ)
                .put("kyber", kyberJ)
                .put("opk", opkJ)
                .put("sessions", sesJ)
                .put("trusted", trJ)
                .put("usedKyber", new JSONArray(usedKyber))
                .toString()
                .getBytes(StandardCharsets.UTF_8);
    }

    synchronized void load(byte[] blob) throws Exception {
        // The blob is the UTF-8 JSON produced by save().
        JSONObject j = new JSONObject(new String(blob, StandardCharsets.UTF_8));
        if (j.getInt("v") != 1) throw new IllegalStateException("unknown signal state version");

        // The identity pair is rebuilt from the private key alone, as save() wrote it.
        ECPrivateKey priv = new ECPrivateKey(unb64(j.getString("identity")));
        identity = new IdentityKeyPair(new IdentityKey(priv.publicKey()), priv);
        regId = j.getInt("regId");
        spkId = j.getInt("spkId");
        kyberId = j.getInt("kyberId");
        nextOpk = j.getInt("nextOpk");

        // The maps are cleared before they are refilled, so entries from the previous state cannot
        // survive alongside the loaded ones.
        spk.clear(); kyber.clear(); opk.clear(); sessions.clear(); trusted.clear(); usedKyber.clear();
        JSONObject o;
        o = j.getJSONObject("spk");
        for (Iterator<String> it = o.keys(); it.hasNext(); ) { String k = it.next();
            spk.put(Integer.parseInt(k), new SignedPreKeyRecord(unb64(o.getString(k)))); }
        o = j.getJSONObject("kyber");
        for (Iterator<String> it = o.keys(); it.hasNext(); ) { String k = it.next();
            kyber.put(Integer.parseInt(k), new KyberPreKeyRecord(unb64(o.getString(k)))); }
        o = j.getJSONObject("opk");
        for (Iterator<String> it = o.keys(); it.hasNext(); ) { String k = it.next();
            opk.put(Integer.parseInt(k), new PreKeyRecord(unb64(o.getString(k)))); }
        o = j.getJSONObject("sessions");
        for (Iterator<String> it = o.keys(); it.hasNext(); ) { String k = it.next();
            sessions.put(k, new SessionRecord(unb64(o.getString(k)))); }
        o = j.getJSONObject("trusted");
        for (Iterator<String> it = o.keys(); it.hasNext(); ) { String k = it.next();
            trusted.put(k, unb64(o.getString(k))); }
        // Restoring the replay marks keeps an already seen first message rejected across restarts.
        JSONArray u = j.getJSONArray("usedKyber");
        for (int i = 0; i < u.length(); i++) usedKyber.add(u.getString(i));
    }

    // ---- helpers ------------------------------------------------------------------------------

    private static String b64(byte[] b) { return Base64.encodeToString(b, Base64.NO_WRAP); }
    /**
     * DEFAULT decoding also accepts the unwrapped output of b64().
     */
    private static byte[] unb64(String s) { return Base64.decode(s, Base64.DEFAULT); }
    private static SignalProtocolAddress addr(String name) {
        // Fixed device id 1, which matches getSubDeviceSessions() reporting no other devices.
        return new SignalProtocolAddress(name, 1);
    }
}
