/*
 * Keeps this device's append-only store of signed events and folds it into group state. Every
 * change is a signed envelope {key, body, sig} whose id is the hash of its body. append and merge
 * add envelopes under the ledger's lock and rewrite the whole event file through AtomicFile,
 * rolling memory back if the write fails. groups() replays all bodies in time-then-nonce order
 * through apply, so every device holding the same events derives the same groups. Invitation links
 * carry signed events between devices, and join, create and autoDelegateDue turn user actions into
 * new events.
 */
package org.dralara.app;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.util.AtomicFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

/** The device's local store of signed events and groups, plus the shared JSON and hash helpers. */
final class Ledger {
    /** Time a full group's members have for their leader invitation before it may be delegated. */
    static final long DELEGATION_DUE = 24L * 60 * 60 * 1000;
    /**
     * Both files live under context.getFilesDir(), so a LegacyPreviewContext redirects them to its
     * own folder.
     */
    private static final String KEY_FILE = "ledger-device-key.json";
    private static final String EVENT_FILE = "ledger-events.json";
    /** The last event time this process gave out: its events get strictly rising times. */
    private static final AtomicLong CLOCK = new AtomicLong();
    /**
     * The cached instance behind active(); it is read and replaced only inside that synchronized
     * method.
     */
    private static Ledger active;
    final Context context;
    /** This device's member identity: the hash of its public key. */
    String me;
    /** Every synced signed envelope by id (the hash of its body); writers lock on the ledger. */
    final Map<String, JSONObject> events = new LinkedHashMap<>();
    /** The device key pair, kept in app storage, that signs this device's events and requests. */
    final KeyPair keys;

    /** Opens the ledger kept in context's files, creating the device key on first use. */
    Ledger(Context context) throws Exception {
        this.context = context;
        // AtomicFile reads the last complete version, so an interrupted write leaves the previous
        // key readable.
        AtomicFile keyFile = new AtomicFile(new File(context.getFilesDir(), KEY_FILE));
        if (keyFile.getBaseFile().exists()) {
            JSONObject stored = new JSONObject(new String(keyFile.readFully(), StandardCharsets.UTF_8));
            KeyFactory factory = KeyFactory.getInstance("EC");
            // Both key halves go through the same strict base64 check used for incoming data, at
            // most 512 characters each.
            keys = new KeyPair(publicKey(stored.getString("public")), factory.generatePrivate(
                    new PKCS8EncodedKeySpec(canonical64(stored.getString("private"), 512))));
        } else {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            // secp256r1 is the P-256 curve that publicKey() and the SHA256withECDSA signatures
            // work with.
            generator.initialize(new ECGenParameterSpec("secp256r1"));
            keys = generator.generateKeyPair();
            // The key pair is stored before any event is signed, so every later event uses a key
            // the next launch reloads.
            write(keyFile, obj("public", b64(keys.getPublic().getEncoded()),
                    "private", b64(keys.getPrivate().getEncoded())).toString());
        }
        // The identity is the 43-character hash of the public key's base64url text, the same form
        // event() checks in "who" and groupCreatorMatches reads from group ids.
        me = hash(b64(keys.getPublic().getEncoded()));
        AtomicFile eventFile = new AtomicFile(new File(context.getFilesDir(), EVENT_FILE));
        if (eventFile.getBaseFile().exists()) {
            JSONArray stored = new JSONArray(new String(eventFile.readFully(), StandardCharsets.UTF_8));
            for (int index = 0; index < stored.length(); index++) {
                JSONObject envelope = stored.getJSONObject(index);
                // Stored envelopes get the same key append and merge use: the hash of their body
                // text.
                events.put(hash(envelope.getString("body")), envelope);
            }
        }
    }

    /** The app's one ledger, on the application context's storage. */
    static synchronized Ledger active(Context context) throws Exception {
        Context application = context.getApplicationContext();
        // A different application context replaces the cached ledger. A LegacyPreviewContext is
        // its own application context, so alternating between it and the real app rebuilds the
        // instance each time.
        if (active == null || active.context != application) active = new Ledger(application);
        return active;
    }

    private static void write(AtomicFile file, String text) throws Exception {
        FileOutputStream output = file.startWrite();
        try {
            output.write(text.getBytes(StandardCharsets.UTF_8));
            file.finishWrite(output);
        } catch (Exception e) {
            // failWrite discards the partial output, so the file keeps its last complete contents
            // before the exception is rethrown.
            file.failWrite(output);
            throw e;
        }
    }

    /** Writes the events; the caller holds the lock. */
    private void store() throws Exception {
        // Rewrites the whole event list on every change, in the map's insertion order.
        write(new AtomicFile(new File(context.getFilesDir(), EVENT_FILE)),
                new JSONArray(events.values()).toString());
    }

    /**
     * Checks a signed event: a valid signature, the exact body keys, and "who" naming the signer.
     * Returns the raw body.
     */
    static String event(JSONObject envelope) throws Exception {
        // The body is parsed only after its signature checks out.
        String raw = verifiedBody(envelope);
        JSONObject body = new JSONObject(raw);
        EnrollmentLink.fields(body, "type", "group", "round", "who", "name", "time", "nonce", "data");
        // The whole envelope may be at most 65536 UTF-8 bytes. "who" must equal the hash of the
        // signing key, so an event can name only its own signer. round and time must be exact
        // non-negative integers, and the nonce 16 to 128 base64url characters.
        if (envelope.toString().getBytes(StandardCharsets.UTF_8).length > 65536
                || !(body.opt("type") instanceof String) || !(body.opt("group") instanceof String)
                || !(body.opt("name") instanceof String) || !(body.opt("data") instanceof JSONObject)
                || !hash(envelope.getString("key")).equals(body.opt("who"))
                || exactLong(body, "round") < 0 || exactLong(body, "time") < 0
                || !body.optString("nonce").matches("[A-Za-z0-9_-]{16,128}"))
            throw new IOException("Invalid ledger event");
        return raw;
    }

    /** Signs and stores a new event of this device. */
    JSONObject append(String type, String group, long round, String name, JSONObject data)
            throws Exception {
        // 16 random bytes encode to 22 base64url characters, inside the 16 to 128 range event()
        // requires.
        byte[] nonce = new byte[16];
        new SecureRandom().nextBytes(nonce);
        // The time is the wall clock, bumped to one past the last time handed out when it would
        // not rise, so two appends in millisecond 1000 get 1000 and 1001. CLOCK starts at 0 in
        // each process, so the rise holds only within one process.
        String body = obj("type", type, "group", group, "round", round, "who", me, "name", name,
                "time", CLOCK.updateAndGet(last -> Math.max(System.currentTimeMillis(), last + 1)),
                "nonce", b64(nonce), "data", data).toString();
        // Signing happens outside the lock; only the map change and the file write need it.
        JSONObject envelope = sign(keys, body);
        synchronized (this) {
            events.put(hash(body), envelope);
            try {
                store();
            } catch (Exception e) {
                // Dropping the entry after a failed write keeps memory equal to the file, and the
                // caller still sees the error.
                events.remove(hash(body));
                throw e;
            }
        }
        return envelope;
    }

    /** Appends this device's signed event of type for group, with data as its content. */
    JSONObject emit(String type, Group group, JSONObject data) throws Exception {
        // The event carries this device's name in the group, or "" when it is not a member.
        return append(type, group.id, group.round, group.members.getOrDefault(me, ""), data);
    }

    /** Merges a JSON array of signed envelopes into the ledger; one invalid event refuses all. */
    void merge(String envelopes) throws Exception {
        JSONArray array = new JSONArray(envelopes);
        Map<String, JSONObject> valid = new LinkedHashMap<>();
        // Every envelope is checked before the lock is taken, and event() throws on the first
        // invalid one, so nothing from the batch is stored.
        for (int index = 0; index < array.length(); index++) {
            JSONObject envelope = array.getJSONObject(index);
            // Duplicates within the batch collapse to one entry by id.
            valid.put(hash(event(envelope)), envelope);
        }
        synchronized (this) {
            List<String> added = new ArrayList<>();
            for (Map.Entry<String, JSONObject> entry : valid.entrySet()) {
                // putIfAbsent keeps the copy already held, so a known id is neither replaced nor
                // written again.
                if (events.putIfAbsent(entry.getKey(), entry.getValue()) == null) {
                    added.add(entry.getKey());
                }
            }
            // Skips the file write when the batch held nothing new.
            if (added.isEmpty()) return;
            try {
                store();
            } catch (Exception e) {
                // Rolls back only the entries this call added.
                for (String id : added) events.remove(id);
                throw e;
            }
        }
    }

    /** Groups by group id, folded from the events in time order. */
    Map<String, Group> groups() {
        List<JSONObject> snapshot;
        synchronized (this) {
            // Copied under the lock so the fold can run while other threads append.
            snapshot = new ArrayList<>(events.values());
        }
        List<JSONObject> bodies = new ArrayList<>();
        Map<String, JSONObject> grants = new HashMap<>();
        for (JSONObject envelope : snapshot) {
            try {
                JSONObject body = new JSONObject(envelope.getString("body"));
                bodies.add(body);
                if ("invite".equals(body.getString("type"))) {
                    // Invite bodies are indexed by event id so a create can look up the grant
                    // named in its data.
                    grants.put(hash(envelope.getString("body")), body);
                }
            } catch (JSONException ignored) {
            }
        }
        // The nonce breaks ties, so every device folds the same events in the same order.
        bodies.sort(Comparator.comparingLong((JSONObject body) -> body.optLong("time"))
                .thenComparing(body -> body.optString("nonce")));
        Map<String, Group> groups = new LinkedHashMap<>();
        for (JSONObject body : bodies) {
            try {
                // Events are applied one at a time to the growing map, so each is judged against
                // the state left by all earlier ones.
                apply(groups, grants, body);
            } catch (JSONException ignored) {
                // An event whose data does not fit its type changes nothing.
            }
        }
        return groups;
    }

    /** Applies one event; events that the group's state does not allow are ignored. */
    private static void apply(Map<String, Group> groups, Map<String, JSONObject> grants,
            JSONObject body) throws JSONException {
        // A missing type, group, who or data throws JSONException, which groups() treats as an
        // ignored event.
        String type = body.getString("type"), id = body.getString("group");
        String who = body.getString("who");
        JSONObject data = body.getJSONObject("data");
        Group group = groups.get(id);
        if ("create".equals(type)) {
            long capacity = data.getLong("capacity");
            // A create counts once per id, only from the identity embedded in that id, only at
            // round 0 and only for 1 to 100 members.
            if (group != null || !groupCreatorMatches(id, who) || body.getLong("round") != 0
                    || capacity < 1 || capacity > 100) return;
            group = new Group();
            group.id = id;
            group.capacity = (int) capacity;
            groups.put(id, group);
            // The creator becomes the first member; with capacity 1 the group is full at once and
            // its inviting time is the create time.
            group.add(who, body.getString("name"), body.getLong("time"));
            // A group created from a leader invitation completes its inviter's stage-2 task.
            JSONObject grant = grants.get(data.optString("invitation"));
            Group inviting = grant == null ? null : groups.get(grant.getString("group"));
            String member = grant == null ? "" : grant.getJSONObject("data").optString("member");
            // The credit needs four things: the inviting group at stage 2 in the grant's round;
            // the named member in that group and not yet credited; and the grant signed by that
            // member or by the helper their invitation was delegated to.
            if (inviting != null && inviting.stage() == 2 && grant.getLong("round") == inviting.round
                    && inviting.members.containsKey(member) && !inviting.invites.containsKey(member)
                    && (grant.getString("who").equals(member)
                    || grant.getString("who").equals(inviting.helpers.get(member)))) {
                // Records the new group as the member's invitation; once every member has one,
                // stage() moves past 2.
                inviting.invites.put(member, id);
            }
            return;
        }
        // Every other type needs an existing group and its current round.
        if (group == null || body.getLong("round") != group.round) return;
        boolean member = group.members.containsKey(who);
        if ("join".equals(type)) {
            if (group.stage() == 1 && !member) {
                // When this join fills the group, add() records its time as invitingSince: with
                // capacity 3, the third join's time starts stage 2.
                group.add(who, body.getString("name"), body.getLong("time"));
            }
        } else if ("delegate".equals(type)) {
            String delegated = data.getString("member"), helper = data.getString("helper");
            // Any member may delegate once DELEGATION_DUE has passed since the group filled. The
            // delegated member must have no invitation and no helper, and the helper must be a
            // different member whose own invitation succeeded.
            if (group.stage() == 2 && member
                    && body.getLong("time") >= group.invitingSince + DELEGATION_DUE
                    && group.members.containsKey(delegated) && !delegated.equals(helper)
                    && !group.invites.containsKey(delegated) && !group.helpers.containsKey(delegated)
                    && group.invites.containsKey(helper)) {
                group.helpers.put(delegated, helper);
            }
        } else if ("pledge".equals(type)) {
            long cents = data.getLong("cents");
            // 1_000_000_000 cents is 10,000,000 dollars, and cents % 100 == 0 keeps whole dollars,
            // so 250 cents is refused; each member pledges once.
            if (group.stage() == 3 && member && !group.pledges.containsKey(who)
                    && cents >= 0 && cents <= 1_000_000_000L && cents % 100 == 0) {
                group.pledges.put(who, cents);
                if (group.pledges.size() == group.capacity) {
                    // The last pledge opens the ballot with every member as a candidate.
                    group.votingCandidates.addAll(group.members.keySet());
                }
            }
        } else if ("vote".equals(type)) {
            String candidate = data.getString("candidate");
            // A member may vote again, and put replaces the earlier choice, so the ballot closes
            // only when each member holds one vote.
            if (group.stage() == 4 && member && group.votingCandidates.contains(candidate)) {
                group.votes.put(who, candidate);
                if (group.votes.size() == group.members.size()) group.tally();
            }
        }
    }

    /**
     * Delegates the leader invitation of every member who let it fall due to a member who has
     * done their own, the least loaded first; returns how many were newly assigned.
     */
    int autoDelegateDue() throws Exception {
        // Works from one groups() fold; the delegate events emitted here are not folded back in,
        // so load tracks the new assignments instead.
        long now = System.currentTimeMillis();
        int assigned = 0;
        for (Group group : groups().values()) {
            // Only stage-2 groups this device belongs to qualify, and only after the same
            // DELEGATION_DUE bound that apply() checks.
            if (group.stage() != 2 || !group.members.containsKey(me)
                    || now < group.invitingSince + DELEGATION_DUE) continue;
            Map<String, Integer> load = new HashMap<>();
            // Counts how many delegated invitations each helper already holds.
            for (String helper : group.helpers.values()) load.merge(helper, 1, Integer::sum);
            for (String member : group.members.keySet()) {
                // Members already credited or already delegated need nothing.
                if (group.invites.containsKey(member) || group.helpers.containsKey(member)) continue;
                String helper = null;
                for (String candidate : group.members.keySet()) {
                    // Strict less-than keeps the earlier member on a tie: with loads A 1 and B 0,
                    // B is chosen; with both at 0, A is.
                    if (group.invites.containsKey(candidate) && (helper == null
                            || load.getOrDefault(candidate, 0) < load.getOrDefault(helper, 0))) {
                        helper = candidate;
                    }
                }
                // When no member's own invitation has succeeded there is no helper for anyone, so
                // the group's remaining members are skipped.
                if (helper == null) break;
                load.merge(helper, 1, Integer::sum);
                // Each emit appends and writes one event; an exception from a write ends the whole
                // call, and earlier delegations stay stored.
                emit("delegate", group, obj("member", member, "helper", helper));
                assigned++;
            }
        }
        return assigned;
    }

    /** The earliest time an open leader invitation in this device's groups falls due, 0 = none. */
    long delegationDue() {
        long due = 0;
        for (Group group : groups().values()) {
            // A group where every member is credited or delegated has nothing left to fall due.
            if (group.stage() != 2 || !group.members.containsKey(me)
                    || group.invites.size() + group.helpers.size() >= group.capacity) continue;
            long time = group.invitingSince + DELEGATION_DUE;
            // Keeps the minimum; a time already past is still returned, and schedule() then waits
            // RETRY.
            if (due == 0 || time < due) due = time;
        }
        return due;
    }

    /**
     * Creates the group-completion invitation of member for group: a link carrying the group's
     * signed creation event, which every member holds, so any member can pass it on.
     */
    String invite(Group group, String member) throws Exception {
        JSONObject creation = null;
        synchronized (this) {
            // Scans every stored event for this group's create envelope; a body that fails to
            // parse throws out of the method.
            for (JSONObject envelope : events.values()) {
                JSONObject body = new JSONObject(envelope.getString("body"));
                if ("create".equals(body.getString("type")) && group.id.equals(body.getString("group"))) {
                    creation = envelope;
                }
            }
        }
        // The link needs the create envelope itself, so a device that never held it cannot invite.
        if (creation == null) throw new IOException("اطلاعات ساخت این گروه روی گوشی نیست.");
        // The link carries version 1, the full signed creation envelope and the member named as
        // inviter, as base64url JSON after the prefix.
        return "dralara://group?data=" + b64(obj("v", 1, "group", creation, "by", member)
                .toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Creates a stage-2 leader invitation of member for group: a signed grant that the friend who
     * opens it uses to create a new group, which completes member's invitation.
     */
    String leaderInvite(Group group, String member) throws Exception {
        // The grant is a signed invite event naming member; a later create whose data carries its
        // id credits that member in apply().
        JSONObject grant = emit("invite", group, obj("member", member));
        return "dralara://leader?data=" + b64(obj("v", 1, "invite", grant)
                .toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The packet of an invitation link with the given prefix. */
    private static JSONObject packet(String link, String prefix) throws Exception {
        // The prefix also selects the link kind, so a leader link passed to join() fails here.
        if (link == null || !link.startsWith(prefix)) throw new IOException("لینک دعوت گروه معتبر نیست.");
        // The payload passes the strict base64 check, at most 87384 characters, before it is
        // parsed.
        return new JSONObject(IndividualInvitations.strict(
                canonical64(link.substring(prefix.length()), 87384)));
    }

    /** Joins the group of a group-completion invitation as name; returns the group. */
    Group join(String invitation, String name) throws Exception {
        JSONObject packet = packet(invitation, "dralara://group?data=");
        EnrollmentLink.fields(packet, "v", "group", "by");
        JSONObject creation = packet.getJSONObject("group");
        // event() verifies the creation envelope, so a link whose group event is unsigned or
        // reshaped is refused.
        JSONObject body = new JSONObject(event(creation));
        if (exactLong(packet, "v") != 1 || !"create".equals(body.getString("type"))) {
            throw new IOException("لینک دعوت گروه معتبر نیست.");
        }
        // Merging the creation first lets groups() know the group before the join is appended.
        merge(new JSONArray().put(creation).toString());
        Group group = groups().get(body.getString("group"));
        if (group == null) throw new IOException("لینک دعوت گروه معتبر نیست.");
        // Opening a link to a group this device already belongs to just returns that group.
        if (group.members.containsKey(me)) return group;
        // Only a group still filling can be joined; apply() would ignore a later join anyway.
        if (group.stage() != 1) throw new IOException("ظرفیت این گروه تکمیل شده است.");
        append("join", group.id, group.round, name, obj("by", packet.getString("by")));
        // Folds again so the returned group includes this device's join.
        return groups().get(group.id);
    }

    /**
     * Creates a group of capacity led by this device as name; invitation is the leader invitation
     * that brought it, or null.
     */
    Group create(int capacity, String name, String invitation) throws Exception {
        JSONObject data = obj("capacity", capacity);
        if (invitation != null) {
            JSONObject packet = packet(invitation, "dralara://leader?data=");
            EnrollmentLink.fields(packet, "v", "invite");
            JSONObject grant = packet.getJSONObject("invite");
            String raw = event(grant);
            // Only version 1 and an invite event are accepted.
            if (exactLong(packet, "v") != 1 || !"invite".equals(new JSONObject(raw).getString("type"))) {
                throw new IOException("لینک دعوت سرگروه معتبر نیست.");
            }
            // Merging the grant lets the fold find it when the new create is applied.
            merge(new JSONArray().put(grant).toString());
            // The create names the grant by its event id, the hash of its raw body, which is the
            // key of the grants index built in groups().
            data.put("invitation", hash(raw));
        }
        // UUID.randomUUID gives lowercase hex, so the id matches groupIdShape and ends with this
        // device's identity, as apply() requires of a create.
        String id = "g2-" + UUID.randomUUID() + "-" + me;
        append("create", id, 0, name, data);
        return groups().get(id);
    }

    /** Unpadded base64url text of bytes, the inverse of canonical64. */
    static String b64(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /**
     * Strictly decodes unpadded base64url of at most maxChars characters. Re-encoding must give the
     * same text, which refuses padding, other alphabets and stray trailing bits.
     */
    static byte[] canonical64(String value, int maxChars) throws Exception {
        // Null, empty, over-long or non-alphabet text is refused before decoding.
        if (value == null || value.isEmpty() || value.length() > maxChars
                || !value.matches("[A-Za-z0-9_-]+"))
            throw new IOException("Invalid base64");
        byte[] bytes = Base64.getUrlDecoder().decode(value);
        // Example: the single byte 0x41 encodes only as "QQ", so any other text that decodes to it
        // is refused.
        if (!b64(bytes).equals(value)) throw new IOException("Non-canonical base64");
        return bytes;
    }

    /** The P-256 public key of its base64url X.509 form. */
    static PublicKey publicKey(String key) throws Exception {
        return KeyFactory.getInstance("EC")
                .generatePublic(new X509EncodedKeySpec(canonical64(key, 512)));
    }

    /** A signed envelope {key, body, sig}: body signed with SHA256withECDSA. */
    static JSONObject sign(KeyPair pair, String body) throws Exception {
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(pair.getPrivate());
        signer.update(body.getBytes(StandardCharsets.UTF_8));
        return obj("key", b64(pair.getPublic().getEncoded()), "body", body,
                "sig", b64(signer.sign()));
    }

    /** The value of key, which must be an exact integral JSON number. */
    static long exactLong(JSONObject object, String key) throws Exception {
        // JSONObject.get throws JSONException when the key is missing.
        Object value = object.get(key);
        // Only integral types pass: 3 in the JSON is accepted, while 3.0 or "3" is refused.
        if (value instanceof Integer || value instanceof Long) {
            return ((Number) value).longValue();
        }
        throw new JSONException("Not an exact integer: " + key);
    }

    /** Unpadded base64url of the SHA-256 of the UTF-8 text: 43 characters. */
    static String hash(String text) {
        try {
            // 32 digest bytes give 43 unpadded base64url characters, the length identityShape and
            // groupIdShape expect.
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(text.getBytes(StandardCharsets.UTF_8));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** True for strings shaped like hash() output. */
    static boolean identityShape(String value) {
        return value != null && value.matches("[A-Za-z0-9_-]{43}");
    }

    /** A JSON object built from alternating keys and values. */
    static JSONObject obj(Object... keyValuePairs) throws JSONException {
        if (keyValuePairs.length % 2 != 0) {
            throw new JSONException("Odd number of key/value arguments");
        }
        JSONObject object = new JSONObject();
        for (int index = 0; index < keyValuePairs.length; index += 2) {
            // Keys must be Strings; any other key type throws ClassCastException.
            object.put((String) keyValuePairs[index], keyValuePairs[index + 1]);
        }
        return object;
    }

    /** Checks the envelope's signature by its key over its body and returns the raw body. */
    static String verifiedBody(JSONObject envelope) throws Exception {
        EnrollmentLink.fields(envelope, "key", "body", "sig");
        // A body that is not a JSON string is refused, since the signature covers its exact text.
        if (!(envelope.opt("body") instanceof String)) throw new IOException("Invalid envelope");
        String body = envelope.getString("body");
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(publicKey(envelope.getString("key")));
        verifier.update(body.getBytes(StandardCharsets.UTF_8));
        // The signature text also passes the strict base64 check.
        if (!verifier.verify(canonical64(envelope.getString("sig"), 512)))
            throw new GeneralSecurityException("Invalid signature");
        return body;
    }

    /** True for a group id: "g2-", a UUID, "-" and the creator's identity. */
    static boolean groupIdShape(String groupId) {
        return groupId != null && groupId.matches(
                "g2-[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}-[A-Za-z0-9_-]{43}");
    }

    /** True when who created the group groupId. */
    static boolean groupCreatorMatches(String groupId, String who) {
        // "g2-" is 3 characters, the UUID 36 and the dash 1, so the identity starts at index 40
        // and runs to the end.
        return groupIdShape(groupId) && groupId.substring(40).equals(who);
    }

    /**
     * A preview-only context that must not start network sync. Its files and preferences live
     * apart from the app's, so a preview ledger never touches the real one.
     */
    static class LegacyPreviewContext extends ContextWrapper {
        LegacyPreviewContext(Context base) {
            super(base);
        }

        @Override
        public Context getApplicationContext() {
            // Returning itself keeps active() on this context, so a preview ledger stays on its
            // own storage.
            return this;
        }

        @Override
        public File getFilesDir() {
            // Created on every call, so the folder exists before the key and event files are
            // opened.
            File directory = new File(super.getFilesDir(), "legacy-preview");
            directory.mkdirs();
            return directory;
        }

        @Override
        public SharedPreferences getSharedPreferences(String name, int mode) {
            // The prefix keeps preview preferences apart from the app's.
            return super.getSharedPreferences("legacy-preview-" + name, mode);
        }
    }

    /** One campaign group: members, invitations, pledges and voting. */
    static class Group {
        String id;
        /**
         * apply() ignores every event whose round differs from this value.
         */
        int round;
        /**
         * From 1 to 100, set once by the create event.
         */
        int capacity;
        /** Member id to name, in stable order. */
        Map<String, String> members = new LinkedHashMap<>();
        /** Member id to the id of the group that member's successful leader invitation created. */
        Map<String, String> invites = new LinkedHashMap<>();
        /** Member id to pledged cents; 0 means declined. */
        Map<String, Long> pledges = new LinkedHashMap<>();
        /** Member id to the id of the member the leader invitation was delegated to. */
        Map<String, String> helpers = new LinkedHashMap<>();
        /**
         * Members who may be voted for: the pledge that completes the group fills the set, and a
         * tie narrows it.
         */
        Set<String> votingCandidates = new LinkedHashSet<>();
        /** Member id to the candidate of that member's vote in the current ballot. */
        Map<String, String> votes = new LinkedHashMap<>();
        /** The elected amin, "" until the ballot has one winner. */
        String amin = "";
        /** Epoch ms when the group became full and its leader invitations began. */
        long invitingSince;

        Group() {
        }

        /** A copy of source, for views that present a group differently. */
        Group(Group source) {
            // The collections are assigned, not copied, so this object and source share the same
            // maps and set.
            id = source.id;
            round = source.round;
            capacity = source.capacity;
            members = source.members;
            invites = source.invites;
            pledges = source.pledges;
            helpers = source.helpers;
            votingCandidates = source.votingCandidates;
            votes = source.votes;
            amin = source.amin;
            invitingSince = source.invitingSince;
        }

        /**
         * 1 until the group is full, 2 until every member's leader invitation succeeded, 3 until
         * every member answered the pledge, 4 while the amin is elected (the lab's stage 4 counts
         * those votes), 5 once the group has its amin.
         */
        int stage() {
            // Example with capacity 3: two members give 1; three members and one invite give 2;
            // three invites and two pledges give 3; three pledges and no amin give 4.
            if (members.size() < capacity) return 1;
            if (invites.size() < capacity) return 2;
            if (pledges.size() < capacity) return 3;
            return amin.isEmpty() ? 4 : 5;
        }

        private void add(String member, String name, long time) {
            members.put(member, name);
            // The member who fills the group starts the DELEGATION_DUE window for leader
            // invitations.
            if (members.size() == capacity) invitingSince = time;
        }

        /** Closes a ballot everyone voted in: one leader wins, a tie starts a ballot among the tied. */
        private void tally() {
            Map<String, Integer> counts = new HashMap<>();
            for (String candidate : votes.values()) counts.merge(candidate, 1, Integer::sum);
            // counts is never empty here, because tally runs only once every member of a non-empty
            // group has voted.
            int most = Collections.max(counts.values());
            List<String> leaders = new ArrayList<>();
            for (String candidate : votingCandidates) {
                // Walks candidates in set order, so leaders keep member order; votes A, A, B give
                // most 2 and one leader, A.
                if (counts.getOrDefault(candidate, 0) == most) leaders.add(candidate);
            }
            if (leaders.size() == 1) {
                amin = leaders.get(0);
            } else {
                // A tie such as A and B with one vote each leaves A and B as the only candidates
                // and clears the votes for a new ballot.
                votingCandidates.retainAll(leaders);
                votes.clear();
            }
        }

        /** Sum of the group's pledged cents. */
        long intentionTotal() {
            long total = 0;
            for (Long cents : pledges.values()) {
                if (cents != null) {
                    // At most 100 pledges of at most 10^9 cents each, so the sum stays far inside
                    // a long.
                    total += cents;
                }
            }
            return total;
        }

        /** The display number of a voting candidate: its place among the members, from 1. */
        int candidateNumber(String memberId) {
            int number = 1;
            for (String member : members.keySet()) {
                if (member.equals(memberId)) return number;
                number++;
            }
            // 0 for an id that is not a member.
            return 0;
        }
    }
}
