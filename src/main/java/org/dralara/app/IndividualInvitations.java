package org.dralara.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

final class IndividualInvitations {
    /**
     * Caps the uncompressed JSON of a packet, the body of any request Live sends, and each
     * response it reads.
     */
    static final int MAX_PACKET = 128 * 1024;
    /**
     * Caps the gzip bytes of a packed invitation and the decoded bytes of a "grant=" fragment.
     */
    static final int MAX_COMPRESSED = 64 * 1024;
    /**
     * Checked first in isInvitation, so an oversized string is rejected before any URI parsing or
     * regex work.
     */
    static final int MAX_URI = 180000;
    /**
     * Whole-operation budgets in milliseconds for prepare and accept; each becomes a Window whose
     * sub-steps borrow slices of it through until.
     */
    static final long PREPARE_BUDGET = 60 * 1000L, ACCEPT_BUDGET = 60 * 1000L;
    /**
     * Core size 0 with a SynchronousQueue means tasks are never queued: each one gets an idle
     * thread or a new one, up to 24 at once. A further submission is refused by AbortPolicy, which
     * await reports as a retry-later IOException. Idle threads end after 30 seconds, and daemon
     * threads do not keep the process alive.
     */
    private static final ExecutorService NETWORK = new ThreadPoolExecutor(
            0, 24, 30L, TimeUnit.SECONDS, new SynchronousQueue<>(), runnable -> {
        Thread thread = new Thread(runnable, "individual-invitation-https");
        thread.setDaemon(true);
        return thread;
    }, new ThreadPoolExecutor.AbortPolicy());

    private IndividualInvitations() {}

    /**
     * Pure shape check that returns false instead of throwing; any exception from parsing or from
     * the endpoint check lands in the catch. It does not verify signatures or decompress anything.
     */
    static boolean isInvitation(String value) {
        if (value == null || value.length() > MAX_URI) {
            return false;
        }
        try {
            // A short code is accepted only with a valid public HTTPS base.
            if (ShortInvitation.matches(value)) {
                shortBase(value);
                return true;
            }
            // URI syntax errors throw URISyntaxException here, and the catch turns that into
            // false.
            URI uri = new URI(value);
            // A deep link must be exactly scheme plus one of three hosts plus a single "data"
            // query of URL-safe base64 characters, with no user info, port, path or fragment.
            if ("dralara".equals(uri.getScheme())) {
                return ("individual".equals(uri.getHost()) || "peer".equals(uri.getHost())
                        || "enroll".equals(uri.getHost()))
                        && uri.getRawUserInfo() == null && uri.getPort() == -1
                        && uri.getRawFragment() == null && "".equals(uri.getRawPath())
                        && uri.getRawQuery() != null
                        && uri.getRawQuery().matches("data=[A-Za-z0-9_-]{1,174764}");
            }
            // An HTTPS invitation carries its payload in the fragment only, so any query, or a
            // missing fragment, rejects it.
            if (!"https".equals(uri.getScheme()) || uri.getRawQuery() != null
                    || uri.getRawFragment() == null) {
                return false;
            }
            // Only whether this call throws matters here; its result is discarded, and a rejected
            // base makes the whole check return false.
            RescueBridge.endpoint(base(uri));
            return uri.getRawFragment().matches("(?:individual=|peer=)[A-Za-z0-9_-]{1,87384}")
                    || uri.getRawFragment().matches("grant=[A-Za-z0-9_-]{1,87384}");
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Drops the query and fragment, keeping scheme, raw authority and raw path, so a link and its
     * short form map to the same host endpoint.
     */
    static String base(URI uri) throws Exception {
        return new URI(uri.getScheme(), uri.getRawAuthority(), uri.getRawPath(), null, null)
                .toASCIIString();
    }

    /**
     * The fragment must be "i=" followed by exactly 43 URL-safe base64 characters; anything else
     * throws instead of returning a base.
     */
    static String shortBase(String value) throws Exception {
        URI uri = new URI(value);
        if (!"https".equals(uri.getScheme()) || uri.getRawQuery() != null
                || uri.getRawFragment() == null
                || !uri.getRawFragment().matches("i=[A-Za-z0-9_-]{43}")) {
            throw new IOException("نشانی کوتاه دعوت معتبر نیست.");
        }
        return RescueBridge.endpoint(base(uri));
    }

    /**
     * Validates through shortBase first, then drops the two-character "i=" prefix, leaving the
     * 43-character id that resolveShort compares against the hash of the fetched payload.
     */
    static String shortId(String value) throws Exception {
        shortBase(value);
        return new URI(value).getRawFragment().substring(2);
    }

    /**
     * Size is checked twice: the raw UTF-8 JSON against MAX_PACKET, then the gzip output against
     * MAX_COMPRESSED, so an incompressible body near the first bound can still fail the second.
     */
    static String packed(JSONObject body) throws Exception {
        byte[] packet = body.toString().getBytes(StandardCharsets.UTF_8);
        if (packet.length > MAX_PACKET) {
            throw new IOException("اطلاعات دعوت بیش از حد بزرگ است.");
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(output)) {
            gzip.write(packet);
        }
        // The try-with-resources above has already closed the gzip stream, so the trailer is
        // written and output.size() is the final compressed length.
        if (output.size() > MAX_COMPRESSED) {
            throw new IOException("اطلاعات دعوت بیش از حد بزرگ است.");
        }
        return Ledger.b64(output.toByteArray());
    }

    /**
     * Reverses packed: canonical64 bounds the text and rejects non-canonical encodings, the gzip
     * length is bounded, and decompression is read with the MAX_PACKET bound passed to
     * PeerEnrollment.read.
     */
    static JSONObject unpack(String data) throws Exception {
        byte[] gzip = Ledger.canonical64(data, 87384);
        if (gzip.length > MAX_COMPRESSED) {
            throw new IOException("بستهٔ دعوت بیش از حد بزرگ است.");
        }
        try (GZIPInputStream input = new GZIPInputStream(new ByteArrayInputStream(gzip))) {
            return new JSONObject(PeerEnrollment.read(input, MAX_PACKET));
        }
    }

    /**
     * Turns a fetched short-invitation payload back into its deep link.
     */
    static String fromPayload(String data) throws Exception {
        JSONObject body = unpack(data);
        // "policy" is tested first, so a body holding both keys becomes a personal "individual"
        // link; the original data string is reused unchanged, which keeps its hash equal to the
        // short id.
        String scheme = body.has("policy")
                ? "dralara://individual?data="
                : body.has("invitation") ? "dralara://peer?data="
                : null;
        if (scheme == null) {
            throw new IOException("نوع بستهٔ دعوت معتبر نیست.");
        }
        return scheme + data;
    }

    /**
     * Short links are refused here and must be resolved to a deep link first. trustedPin is used
     * only for "grant=" fragments, where it becomes the packet's trustKey.
     */
    static Packet decode(String value, String trustedPin) throws Exception {
        if (!isInvitation(value) || ShortInvitation.matches(value)) {
            throw new IOException("لینک دعوت معتبر نیست.");
        }
        URI uri = new URI(value);
        // Stays empty for deep links; remember adds an origin route only when this is non-empty.
        String origin = "";
        if ("https".equals(uri.getScheme())) {
            origin = RescueBridge.endpoint(base(uri));
            String fragment = uri.getRawFragment();
            // A grant fragment is raw canonical base64 of UTF-8 JSON, not gzip, and is wrapped
            // into the same v/grant/trustKey shape that legacy expects.
            if (fragment.startsWith("grant=")) {
                byte[] wire = Ledger.canonical64(
                        fragment.substring("grant=".length()), 87384);
                if (wire.length > MAX_COMPRESSED) {
                    throw new IOException("دعوت رسمی بیش از حد بزرگ است.");
                }
                JSONObject grant = new JSONObject(strict(wire));
                return new Packet(Ledger.obj("v", 1, "grant", grant, "trustKey", trustedPin),
                        false, origin);
            }
            // Convert the fragment to the equivalent packet URI, then let the
            // ordinary parsing below handle it.
            value = "dralara://"
                    + (fragment.startsWith("individual=") ? "individual" : "peer")
                    + "?data=" + fragment.substring(fragment.indexOf('=') + 1);
            uri = new URI(value);
        }
        // isInvitation has already guaranteed a raw query that starts with "data=" for every deep
        // link reaching this line.
        String data = uri.getRawQuery().substring("data=".length());
        // Enrollment data is base64 JSON without gzip, so it is bounded by MAX_PACKET directly and
        // is never treated as personal.
        if ("enroll".equals(uri.getHost())) {
            byte[] wire = Ledger.canonical64(data, 174764);
            if (wire.length > MAX_PACKET) {
                throw new IOException("دعوت رسمی بیش از حد بزرگ است.");
            }
            return new Packet(new JSONObject(strict(wire)), false, origin);
        }
        JSONObject body = unpack(data);
        boolean personal = body.has("policy");
        // An "individual" host must carry a policy, while a "peer" host accepts either kind; a
        // peer link whose body has a policy is still marked personal.
        if ("individual".equals(uri.getHost()) && !personal) {
            throw new IOException("بستهٔ دعوت شخصی معتبر نیست.");
        }
        return new Packet(body, personal, origin);
    }

    static String strict(byte[] bytes) throws Exception {
        // Reject malformed UTF-8 instead of silently replacing it.
        return StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes)).toString();
    }

    /**
     * Passing an empty pin means grant links are parsed but carry an empty trustKey, so this
     * confirms shape only and never trust.
     */
    static void structural(String value) throws Exception {
        if (ShortInvitation.matches(value)) {
            shortBase(value);
            return;
        }
        // Use the same parser as acceptance: host, canonical base64,
        // compressed bounds, JSON shape and gzip limits.
        decode(value, "");
    }

    /**
     * Requires exactly the five keys, version 1 and this authority's profile, then verifies the
     * policy envelope against the pin with a 65536 bound and requires its id to match the current
     * policy. The returned value is the verified invitation proof, not the policy.
     */
    static IndividualProtocol.Verified personal(JSONObject body,
            IndividualProtocol.Authority authority, long now) throws Exception {
        EnrollmentLink.fields(body, "v", "profile", "policy", "invitation", "hosts");
        if (Ledger.exactLong(body, "v") != 1L
                || !authority.profile.equals(body.getString("profile"))) {
            throw new IOException("دعوت مربوط به این شبکه نیست.");
        }
        IndividualProtocol.Verified policy = IndividualProtocol.envelope(
                body.getJSONObject("policy"), authority.pin, 65536);
        if (!authority.policyId.equals(policy.id)) {
            throw new IOException("قواعد این دعوت با نسخهٔ فعلی همخوان نیست.");
        }
        // At most 32 hosts, and each must pass the endpoint check, so one bad host rejects the
        // whole invitation.
        JSONArray hosts = body.getJSONArray("hosts");
        if (hosts.length() > 32) {
            throw new IOException("تعداد نشانی‌های دعوت بیش از حد مجاز است.");
        }
        for (int index = 0; index < hosts.length(); index++) {
            RescueBridge.endpoint(hosts.getString(index));
        }
        // The proof alone is not enough; it must also be an invitation and must expire after now,
        // so an expiry equal to now is already expired.
        IndividualProtocol.Verified invitation = IndividualProtocol.proof(body.getJSONObject("invitation"),
                authority, now);
        if (!invitation.invitation() || invitation.expiresAt <= now) {
            throw new IOException("این دعوت منقضی شده است؛ دعوت تازه بگیرید.");
        }
        return invitation;
    }

    /**
     * Uses Boolean.TRUE.equals, so only a JSON true counts as stored; a string or number value is
     * rejected.
     */
    static void acknowledgement(JSONObject response, String id) throws Exception {
        EnrollmentLink.fields(response, "v", "id", "stored");
        if (Ledger.exactLong(response, "v") != 1L
                || !id.equals(response.getString("id"))
                || !Boolean.TRUE.equals(response.opt("stored"))) {
            throw new IOException("میزبان ذخیره‌شدن همین دعوت را تأیید نکرد.");
        }
    }

    /**
     * Runs under one PREPARE_BUDGET window: it builds and self-checks an invitation, stores it on
     * a host, caches it locally, then returns "host#i=id". The proof must name this ledger's own
     * identity as inviter and must not be expired before anything is sent.
     */
    static String prepare(Context context, Ledger ledger,
            BoundedHttps.CancelToken token) throws Exception {
        Window deadline = new Window(PREPARE_BUDGET, token);
        deadline.check();
        IndividualProtocol.Authority authority = IndividualParticipation.authority(context);
        JSONObject invitation = IndividualParticipation.invite(context, ledger);
        IndividualProtocol.Verified proof = IndividualProtocol.proof(
                invitation, authority, System.currentTimeMillis());
        if (!proof.invitation() || !ledger.me.equals(proof.inviter)
                || proof.expiresAt <= System.currentTimeMillis()) {
            throw new IOException("دعوت شخصی معتبر آماده نشد.");
        }
        // A LinkedHashSet removes duplicates and keeps discovery order for host selection, while
        // the packet below lists the same hosts sorted.
        LinkedHashSet<String> candidates = new LinkedHashSet<>(InvitationHostRoute.candidates(context));
        if (candidates.isEmpty()) {
            throw new IOException("میزبان شناخته‌شده‌ای برای ارسال دعوت پیدا نشد.");
        }
        // Sorting the hosts through a TreeSet makes the packed bytes, and so the hash id,
        // independent of the order candidates arrived in.
        JSONObject packet = Ledger.obj("v", 1, "profile", authority.profile,
                "policy", authority.policy, "invitation", invitation,
                "hosts", new JSONArray(new TreeSet<>(candidates)));
        String payload = packed(packet);
        // The id is the hash of the exact payload text; resolveShort and resolve later accept
        // fetched or cached data only when it hashes back to this id.
        String id = Ledger.hash(payload);
        String link = "dralara://individual?data=" + payload;
        PublicIO io = new Live();
        Exception last = null;
        // At most three store attempts. Each rejected host is removed, so resolve chooses among
        // the hosts not yet tried, and the loop also ends early once none remain.
        for (int attempt = 0; attempt < 3 && !candidates.isEmpty(); attempt++) {
            deadline.check();
            // Host resolution gets up to 20 seconds and the store request up to 8 seconds, each
            // cut short if less of the window remains.
            String host = InvitationHostRoute.resolve(context, candidates,
                    deadline.until(20_000L), deadline.token);
            try {
                JSONObject response = io.request(host + "?action=invite-store",
                        "POST", Ledger.obj("v", 1, "payload", payload),
                        deadline.until(8_000L), deadline.token, null);
                acknowledgement(response, id);
            } catch (Exception rejected) {
                last = rejected;
                // Any failure, including a bad acknowledgement, drops this host. The check right
                // after still stops the loop once the budget is spent or cancelled.
                candidates.remove(host);
                deadline.check();
                continue;
            }
            deadline.check();
            // The deep link is cached under the id before the short link is returned, so resolve
            // on this device can find it without a fetch; a failed commit aborts even though the
            // host already holds it.
            if (!context.getSharedPreferences("short-invitations", Context.MODE_PRIVATE)
                    .edit().putString(id, link).commit()) {
                throw new IOException("دعوت روی گوشی ذخیره نشد؛ دوباره تلاش کنید.");
            }
            // The list is a snapshot of the remaining candidates, which still contains the
            // delivered host; copy skips that host itself.
            copy(context, host, new ArrayList<>(candidates), payload, id);
            return host + "#i=" + id;
        }
        throw new IOException("دعوت معتبر ساخته شده، اما ذخیرهٔ آن روی میزبان تأیید نشد؛ دوباره تلاش کنید.",
                last);
    }

    /**
     * Because the counter is tested only for hosts other than the delivered one, the first two
     * other hosts are each tried once, whether or not they succeed.
     */
    private static void copy(Context context, String deliveredHost, List<String> hosts,
            String payload, String id) {
        // Stores up to two extra copies in the background under its own
        // short ceiling; the invite already returned does not depend on them.
        Thread copies = new Thread(() -> {
            Window deadline = new Window(16_000L, new BoundedHttps.CancelToken());
            int used = 0;
            for (String host : hosts) {
                if (deliveredHost.equals(host) || used++ >= 2) {
                    continue;
                }
                try {
                    acknowledgement(new Live().request(RescueBridge.endpoint(host)
                                    + "?action=invite-store", "POST",
                            Ledger.obj("v", 1, "payload", payload),
                            deadline.until(7_000L), deadline.token, null), id);
                } catch (Exception optional) {
                    // An optional copy may fail.
                }
            }
        }, "individual-invitation-copies");
        copies.setDaemon(true);
        copies.start();
    }

    /**
     * Uses a live HTTPS client; the overload below accepts any PublicIO implementation.
     */
    static String resolveShort(String value, long deadline,
            BoundedHttps.CancelToken cancellation) throws Exception {
        return resolveShort(value, deadline, cancellation, new Live());
    }

    /**
     * Anything that is not a short link is returned as is. A short link is fetched with
     * "invite-fetch", and cancellation, interruption and the wall-clock deadline are checked both
     * before and after the request.
     */
    static String resolveShort(String value, long deadline,
            BoundedHttps.CancelToken cancellation, PublicIO io) throws Exception {
        if (!ShortInvitation.matches(value)) {
            return value;
        }
        // A fresh token can never be cancelled, so a null argument means only the deadline and
        // interruption can stop the call.
        BoundedHttps.CancelToken token = cancellation == null
                ? new BoundedHttps.CancelToken() : cancellation;
        if (token.cancelled || Thread.currentThread().isInterrupted()
                || System.currentTimeMillis() >= deadline) {
            throw new IOException("Invitation cancelled");
        }
        String host = shortBase(value);
        String id = shortId(value);
        JSONObject response = io.request(host + "?action=invite-fetch&id=" + id,
                "GET", null, deadline, token, null);
        if (token.cancelled || Thread.currentThread().isInterrupted()
                || System.currentTimeMillis() >= deadline) {
            throw new IOException("Invitation cancelled");
        }
        // The response must hold exactly "v", "id" and "payload"; the payload must hash to the id
        // taken from the link.
        EnrollmentLink.fields(response, "v", "id", "payload");
        String payload = response.getString("payload");
        // A host must not be able to attach a different payload to a valid code.
        if (Ledger.exactLong(response, "v") != 1L || !id.equals(response.getString("id"))
                || !id.equals(Ledger.hash(payload))) {
            throw new IOException("اطلاعات دعوت تغییر کرده است.");
        }
        return fromPayload(payload);
    }

    /**
     * Checks the local cache before the network. A cached link is used only when its data hashes
     * to the id and it passes structural; any other cached value falls through to a fetch that
     * overwrites it.
     */
    private static String resolve(Context context, String value, Window deadline) throws Exception {
        if (!ShortInvitation.matches(value)) {
            return value;
        }
        String id = shortId(value);
        SharedPreferences store = context.getSharedPreferences("short-invitations", Context.MODE_PRIVATE);
        // An empty default signals no cache entry.
        String cached = store.getString(id, "");
        if (!cached.isEmpty()) {
            try {
                URI uri = new URI(cached);
                String query = uri.getRawQuery();
                if (query != null && query.startsWith("data=")
                        && id.equals(Ledger.hash(query.substring("data=".length())))) {
                    structural(cached);
                    return cached;
                }
            } catch (Exception ignored) {
                // The code is still the source of truth; replace damaged cache.
            }
        }
        // The fetch gets up to 12 seconds of the accept window; the resolved deep link is cached
        // so a retry after a later failure need not fetch again.
        String resolved = resolveShort(value, deadline.until(12_000L), deadline.token);
        deadline.check();
        if (!store.edit().putString(id, resolved).commit()) {
            throw new IOException("بستهٔ دعوت روی گوشی ذخیره نشد.");
        }
        return resolved;
    }

    /**
     * Checks an older packet and returns the facts accept must later match against the authority's
     * proof: source hash, issuer, time and expiry. A "create" grant returns entry set, with an
     * empty issuer.
     */
    static Legacy legacy(JSONObject body, IndividualProtocol.Authority authority, long now)
            throws Exception {
        JSONObject grantEnvelope;
        String issuer;
        long inviteTime;
        long expiresAt;
        // A legacy peer packet carries a signed invitation envelope; anything else is treated as a
        // grant packet.
        if (body.has("invitation")) {
            // Accept exactly the keys of a legacy peer packet.
            EnrollmentLink.fields(body, "v", "profile", "invitation", "evidence", "hosts");
            if (Ledger.exactLong(body, "v") != 1L
                    || !authority.profile.equals(body.getString("profile"))
                    || body.getJSONArray("evidence").length() > 6
                    || body.getJSONArray("hosts").length() > 32) {
                throw new IOException("بستهٔ دعوت قبلی معتبر نیست.");
            }
            grantEnvelope = body.getJSONObject("invitation");
            JSONObject grant =
                    PeerAdmission.invitation(grantEnvelope, authority.pin, authority.profile, now);
            JSONObject data = grant.getJSONObject("data");
            // The invitation must belong to the authority's legacy generation, found by hashing
            // the policy body inside the grant data.
            if (!authority.legacyGeneration.equals(Ledger.hash(
                    data.getJSONObject("policy").getString("body")))) {
                throw new IOException("دعوت مربوط به دورهٔ دیگری است.");
            }
            issuer = grant.getString("who");
            String groupId = grant.getString("group");
            // A join grant is checked against the group's creator; any other
            // kind must carry the signed round token for its issuer.
            if (!groupId.startsWith("g2-") || !Ledger.groupIdShape(groupId)
                    || ("join".equals(data.getString("kind"))
                    ? !Ledger.groupCreatorMatches(groupId, issuer)
                    : !data.getString("token").equals(
                            Ledger.hash(groupId + ":" + grant.getLong("round") + ":" + issuer)))) {
                throw new IOException("صادرکنندهٔ دعوت قبلی تأیید نشد.");
            }
            inviteTime = grant.getLong("time");
            expiresAt = data.getLong("expiresAt");
        } else {
            // Discovery takes precedence over config, so the exact-key check expects the discovery
            // key whenever it is present, and a body holding both fails it.
            boolean discovery = body.has("discovery");
            boolean network = discovery || body.has("config");
            if (network) EnrollmentLink.fields(body, "v", "grant", discovery ? "discovery" : "config", "trustKey");
            else EnrollmentLink.fields(body, "v", "grant", "trustKey");
            if (Ledger.exactLong(body, "v") != 1L || !authority.pin.equals(body.getString("trustKey"))) {
                throw new IOException("مرجع دعوت قبلی معتبر نیست.");
            }
            grantEnvelope = body.getJSONObject("grant");
            JSONObject data =
                    EnrollmentLink.validateGrant(grantEnvelope, authority.pin, now);
            if (!authority.profile.equals(data.getString("profile"))) {
                throw new IOException("دعوت مربوط به این شبکه نیست.");
            }
            if (network) {
                // A carried discovery or network config must name this profile.
                JSONObject routed = body.getJSONObject(discovery ? "discovery" : "config");
                boolean sameRoute = discovery
                        ? authority.profile.equals(DiscoveryConfig.parse(routed.toString(), authority.pin).profile)
                        : authority.profile.equals(NetworkConfig.verifyAndParse(routed.toString(), authority.pin).profile);
                if (!sameRoute) throw new IOException("مسیر دعوت متفاوت است.");
            }
            // A "create" grant skips the group and member checks below; its time comes from the
            // authority, and accept joins directly for it.
            if ("create".equals(data.getString("kind"))) {
                return new Legacy(body, Ledger.hash(grantEnvelope.getString("body")), "",
                        authority.issuedAt, data.getLong("expiresAt"), true);
            }
            String groupId = data.getString("group");
            if (!groupId.startsWith("g2-") || !Ledger.groupIdShape(groupId)) {
                throw new IOException("دعوت قبلی به صادرکنندهٔ مشخصی متصل نیست.");
            }
            // An "arrival" grant names its issuer in "owner" and must carry a matching round
            // token; other kinds take the issuer from the group id itself.
            issuer = "arrival".equals(data.getString("kind")) ? data.getString("owner")
                    : groupId.substring(40);
            if ("arrival".equals(data.getString("kind"))
                    && !data.getString("token").equals(Ledger.hash(
                            groupId + ":" + data.getLong("round") + ":" + issuer))) {
                throw new IOException("مجوز دعوت شخصی قبلی معتبر نیست.");
            }
            inviteTime = authority.issuedAt;
            expiresAt = data.getLong("expiresAt");
        }
        // Both branches converge here: the issuer must be a known legacy member, otherwise the
        // packet is refused.
        if (!authority.legacyMembers.containsKey(issuer)) {
            throw new IOException("صادرکننده در سوابق معتبر شبکه پیدا نشد.");
        }
        return new Legacy(body, Ledger.hash(grantEnvelope.getString("body")), issuer,
                inviteTime, expiresAt, false);
    }

    /**
     * Runs under one ACCEPT_BUDGET window, in order: resolve a short link, decode it, verify it as
     * personal or legacy, refuse self-invites and expired ones, register the proof, join, then
     * remember the routes.
     */
    static void accept(Context context, Ledger ledger, String value,
            BoundedHttps.CancelToken cancellation) throws Exception {
        Window deadline = new Window(ACCEPT_BUDGET, cancellation);
        deadline.check();
        IndividualProtocol.Authority authority = IndividualParticipation.authority(context);
        // A short link becomes a deep link here, from the cache or the network; other forms pass
        // through unchanged.
        String readyLink = resolve(context, value, deadline);
        Packet packet = decode(readyLink, authority.pin);
        IndividualProtocol.Verified invitation;
        if (packet.personal) {
            invitation = personal(packet.body, authority, System.currentTimeMillis());
        } else {
            Legacy legacy = legacy(packet.body, authority, System.currentTimeMillis());
            // Entry grants join without an invitation id and return before remember, so no hosts
            // are stored for them.
            if (legacy.entry) {
                deadline.check();
                IndividualParticipation.join(context, ledger, null);
                return;
            }
            // Any other legacy invitation must be converted by the authority over the private
            // route into an "individual-legacy-invite" proof.
            NetworkConfig.Endpoint endpoint = privateRoute(context, authority, deadline);
            deadline.check();
            // Signed by this ledger with a fresh time and random nonce, carrying the original
            // legacy packet unchanged.
            JSONObject body = SyncEngine.signed(ledger, Ledger.obj("v", 1, "who", ledger.me,
                    "time", System.currentTimeMillis(), "nonce", UUID.randomUUID().toString(),
                    "kind", "individual-adapt", "packet", legacy.packet));
            long until = deadline.until(22_000L);
            // The upload gets at most 22 seconds; if await gives up, cancelAsync is passed so the
            // token can stop the upload.
            JSONObject response = await(() -> BoundedHttps.postPath(endpoint, "/invite",
                            body.toString().getBytes(StandardCharsets.UTF_8),
                            until, deadline.token),
                    until, deadline.token,
                    deadline.token::cancelAsync);
            EnrollmentLink.fields(response, "v", "proof");
            if (Ledger.exactLong(response, "v") != 1L) {
                throw new IOException("پاسخ تبدیل دعوت معتبر نیست.");
            }
            invitation = IndividualProtocol.proof(response.getJSONObject("proof"), authority,
                    System.currentTimeMillis());
            // The returned proof is accepted only if it matches the legacy facts field by field:
            // kind, source hash, issuer, invite time and expiry.
            if (!"individual-legacy-invite".equals(invitation.body.optString("kind"))
                    || !legacy.source.equals(invitation.body.optString("source"))
                    || !legacy.who.equals(invitation.inviter)
                    || legacy.time != invitation.inviteTime
                    || legacy.expiresAt != invitation.expiresAt) {
                throw new IOException("تأیید مرجع به همین دعوت مربوط نیست.");
            }
        }
        deadline.check();
        // Checked after both branches, so a converted legacy proof is also refused when it names
        // this ledger's own identity as inviter.
        if (ledger.me.equals(invitation.inviter)) {
            throw new IOException("این دعوت متعلق به خودتان است؛ آن را برای یک همراه تازه بفرستید.");
        }
        if (invitation.expiresAt <= System.currentTimeMillis()) {
            throw new IOException("این دعوت منقضی شده است؛ دعوت تازه بگیرید.");
        }
        // The proof's wire form is added before joining with its id, which makes the invitation
        // known by the time join refers to it.
        IndividualParticipation.add(context, Collections.singletonList(invitation.wire));
        deadline.check();
        IndividualParticipation.join(context, ledger, invitation.id);
        deadline.check();
        // Routes are stored only after a successful join, so a failed join leaves the saved host
        // hints unchanged.
        remember(context, authority.profile, packet);
    }

    /**
     * Merges routes into "hosts.<profile>" with at most 32 entries, in priority order: the link's
     * origin, then the packet's hosts, then previously saved hosts; the LinkedHashSet drops
     * repeats while keeping that order.
     */
    static void remember(Context context, String profile, Packet packet) throws Exception {
        LinkedHashSet<String> routes = new LinkedHashSet<>();
        if (!packet.origin.isEmpty()) {
            routes.add(RescueBridge.endpoint(packet.origin));
        }
        JSONArray hosts = packet.body.optJSONArray("hosts");
        if (hosts != null) {
            // New hosts must pass the endpoint check; one that fails makes the whole call throw.
            for (int index = 0; index < hosts.length() && routes.size() < 32; index++) {
                routes.add(RescueBridge.endpoint(hosts.getString(index)));
            }
        }
        // Saved hosts fill only the space left under 32, and any that no longer pass the check are
        // skipped.
        for (String old : context.getSharedPreferences("peer-sync", Context.MODE_PRIVATE)
                .getStringSet("hosts." + profile, Collections.emptySet())) {
            if (routes.size() >= 32) {
                break;
            }
            try {
                routes.add(RescueBridge.endpoint(old));
            } catch (Exception ignored) {
                // Existing hints are only advisory and must not invalidate the invite.
            }
        }
        // Nothing is written when no route was collected, which leaves the stored set untouched.
        if (!routes.isEmpty() && !context.getSharedPreferences("peer-sync", Context.MODE_PRIVATE)
                .edit().putStringSet("hosts." + profile, routes).commit()) {
            throw new IOException("نشانی‌های معتبر دعوت روی گوشی ذخیره نشد.");
        }
    }

    /**
     * Returns null for a missing config or one with no active window at now; a config for another
     * pin or profile throws instead.
     */
    private static NetworkConfig.Endpoint active(NetworkConfig.Config configured,
            IndividualProtocol.Authority authority, long now) throws Exception {
        if (configured == null) {
            return null;
        }
        if (!authority.pin.equals(configured.key) || !authority.profile.equals(configured.profile)) {
            throw new IOException("مرجع مسیر خصوصی متفاوت است.");
        }
        SyncPolicy.Window window = configured.policy.activeWindow(now);
        return window == null ? null : configured.endpoint(window.epochIndex, now);
    }

    /**
     * Tries in order: the installed network config, the installed discovery config, then bootstrap
     * fetches from up to three public hosts. The first usable endpoint wins, and a fetched config
     * is installed before it is returned.
     */
    private static NetworkConfig.Endpoint privateRoute(Context context,
            IndividualProtocol.Authority authority, Window deadline) throws Exception {
        // A mismatched installed config throws here rather than falling through to discovery.
        NetworkConfig.Endpoint endpoint =
                active(NetworkConfig.load(context), authority, System.currentTimeMillis());
        if (endpoint != null) {
            return endpoint;
        }
        DiscoveryConfig.Discovery discovery = DiscoveryConfig.load(context);
        if (discovery != null && authority.pin.equals(discovery.key)
                && authority.profile.equals(discovery.profile)) {
            NetworkConfig.Endpoint routed = discovery.endpoint(System.currentTimeMillis());
            if (routed != null) return routed;
        }
        Exception last = null;
        int attempts = 0;
        // The counter allows the first three candidates only; each gets a 6-second bootstrap
        // request with the "full" routing header.
        for (String host : InvitationHostRoute.candidates(context)) {
            if (attempts++ >= 3) break;
            deadline.check();
            try {
                JSONObject body = new Live().request(host + "?action=bootstrap",
                        "GET", null, deadline.until(6_000L),
                        deadline.token, "full");
                deadline.check();
                try {
                    // The body is first tried as a signed network config; if that fails for any
                    // reason, the catch retries it as a discovery config.
                    NetworkConfig.Endpoint candidate = active(NetworkConfig.verifyAndParse(
                            body.toString(), authority.pin), authority, System.currentTimeMillis());
                    if (candidate == null) {
                        throw new IOException("مسیر خصوصی هنوز فعال نیست.");
                    }
                    NetworkConfig.install(context, body.toString(), authority.pin);
                    return candidate;
                } catch (Exception ignored) {
                    // A discovery config for another profile, or with no current endpoint, throws
                    // to the outer catch, which records it and moves on to the next host.
                    DiscoveryConfig.Discovery candidate = DiscoveryConfig.parse(body.toString(), authority.pin);
                    if (!authority.profile.equals(candidate.profile)
                            || candidate.endpoint(System.currentTimeMillis()) == null) {
                        throw new IOException("مسیر خصوصی تازه‌ای موجود نیست.");
                    }
                    DiscoveryConfig.install(context, body.toString(), false);
                    return candidate.endpoint(System.currentTimeMillis());
                }
            } catch (Exception rejected) {
                last = rejected;
                deadline.check();
            }
        }
        throw new IOException("برای تبدیل دعوت قبلی، اتصال به مرجع امن شبکه لازم است؛ دعوت شما حفظ شده و می‌توانید دوباره تلاش کنید.", last);
    }

    /**
     * Runs operation on NETWORK and waits for it under a wall-clock deadline and a required token.
     * Every exit by throwing, whether timeout, cancellation, interruption or the operation's own
     * failure, cancels the future and runs onCancellation; a normal return does neither.
     */
    static <T> T await(Callable<T> operation, long deadline,
            BoundedHttps.CancelToken cancellation, Runnable onCancellation) throws Exception {
        if (cancellation == null) {
            throw new IllegalArgumentException("Cancellation token required");
        }
        // Converts the wall-clock deadline to a remaining duration once, then waits on
        // elapsedRealtime.
        long milliseconds = deadline - System.currentTimeMillis();
        if (milliseconds <= 0) {
            throw new SocketTimeoutException("Invitation network deadline");
        }
        // Wait on the monotonic clock so wall-clock changes cannot stretch it.
        long networkDeadline = SystemClock.elapsedRealtime() + milliseconds;
        Future<T> future;
        try {
            future = NETWORK.submit(operation);
        } catch (RejectedExecutionException rejected) {
            throw new IOException("مسیرهای قبلی هنوز بسته می‌شوند؛ لحظه‌ای بعد دوباره تلاش کنید.", rejected);
        }
        try {
            // Waits in slices of at most 200 ms. Example: 450 ms remaining waits 200, 200, then
            // 50, and the next pass throws the timeout.
            while (!cancellation.cancelled && !Thread.currentThread().isInterrupted()) {
                long remaining = networkDeadline - SystemClock.elapsedRealtime();
                if (remaining <= 0) {
                    throw new SocketTimeoutException("Invitation network deadline");
                }
                try {
                    // Cancellation is checked again after a result arrives, so a value finishing
                    // just after cancel is discarded rather than returned.
                    T value = future.get(Math.min(200L, remaining),
                            TimeUnit.MILLISECONDS);
                    if (cancellation.cancelled) {
                        throw new IOException("Invitation cancelled");
                    }
                    return value;
                } catch (TimeoutException slice) {
                    // Poll again so cancellation is noticed promptly.
                } catch (ExecutionException failed) {
                    // Exceptions from the operation are rethrown as they are; a non-Exception
                    // cause such as an Error is wrapped in an IOException.
                    Throwable cause = failed.getCause();
                    if (cause instanceof Exception) {
                        throw (Exception) cause;
                    }
                    throw new IOException("Invitation network failed", cause);
                }
            }
            throw new IOException("Invitation cancelled");
        } catch (Throwable cancelled) {
            // Stop the worker and release whatever it holds.
            future.cancel(true);
            onCancellation.run();
            throw cancelled;
        }
    }

    /**
     * Disconnecting runs on its own daemon thread, so the caller returns at once even if closing
     * the socket blocks.
     */
    static void disconnect(HttpsURLConnection connection) {
        if (connection == null) {
            return;
        }
        // Cleanup itself must never be the blocking operation after a deadline.
        Thread cleanup = new Thread(() -> {
            try {
                connection.disconnect();
            } catch (Exception ignored) {
                // Already disconnecting; the worker result is irrelevant.
            }
        }, "individual-invitation-close");
        cleanup.setDaemon(true);
        cleanup.start();
    }

    /**
     * Result of decode: the JSON body, whether it is a personal invitation, and the HTTPS origin
     * of the link, which is empty for deep links.
     */
    static final class Packet {
        final JSONObject body;
        final boolean personal;
        final String origin;

        Packet(JSONObject body, boolean personal, String origin) {
            this.body = body;
            this.personal = personal;
            this.origin = origin;
        }
    }

    /**
     * Facts extracted by legacy that the converted proof must reproduce exactly.
     */
    static final class Legacy {
        final JSONObject packet;
        /**
         * Hash of the grant envelope's "body" string, compared with the proof's "source".
         */
        final String source;
        /**
         * Issuer identity checked against legacy members; empty for a create grant.
         */
        final String who;
        final long time;
        final long expiresAt;
        /**
         * True only for a "create" grant, which accept handles by joining directly without a
         * conversion round trip.
         */
        final boolean entry;

        Legacy(JSONObject packet, String source, String who, long time, long expiresAt,
                boolean entry) {
            this.packet = packet;
            this.source = source;
            this.who = who;
            this.time = time;
            this.expiresAt = expiresAt;
            this.entry = entry;
        }
    }

    /**
     * A fixed monotonic end time shared by all steps of one operation, plus the token those steps
     * check.
     */
    static final class Window {
        final long end;
        final BoundedHttps.CancelToken token;

        Window(long budget, BoundedHttps.CancelToken cancellation) {
            // elapsedRealtime keeps counting through wall-clock changes and sleep, so the budget
            // cannot be stretched or shortened by a clock adjustment.
            end = SystemClock.elapsedRealtime() + budget;
            token = cancellation == null ? new BoundedHttps.CancelToken() : cancellation;
        }

        /**
         * Cancellation or interruption gives a plain IOException, while an expired budget gives
         * SocketTimeoutException, a subclass of IOException, so callers can tell the two apart by
         * type.
         */
        void check() throws IOException {
            if (token.cancelled || Thread.currentThread().isInterrupted()) {
                throw new IOException("بررسی دعوت لغو شد؛ دعوت شما برای تلاش دوباره محفوظ است.");
            }
            if (SystemClock.elapsedRealtime() >= end) {
                throw new SocketTimeoutException("مهلت آماده‌سازی دعوت تمام شد؛ دوباره تلاش کنید.");
            }
        }

        /**
         * Turns a desired slice into a wall-clock deadline no later than the window's end and at
         * least 1 ms ahead. Example: with 5 seconds left, until(20_000) returns now plus 5000.
         */
        long until(long desired) throws IOException {
            check();
            long remaining = end - SystemClock.elapsedRealtime();
            return System.currentTimeMillis() + Math.max(1L, Math.min(desired, remaining));
        }
    }

    /**
     * One bounded JSON exchange with a public host; routingPhase, when non-null, is sent as a
     * routing header.
     */
    interface PublicIO {
        JSONObject request(String endpoint, String method, JSONObject body, long deadline,
                BoundedHttps.CancelToken cancellation, String routingPhase) throws Exception;
    }

    static final class Live implements PublicIO {
        /**
         * Optional callback that receives the replica peers header value, which may be null, after
         * each successful request.
         */
        final Consumer<String> headers;

        Live() {
            this(null);
        }

        Live(Consumer<String> headers) {
            this.headers = headers;
        }

        /**
         * The whole exchange runs inside await on a pool thread. Connect timeout is at most 3.5 s
         * and read timeout at most 5 s, both cut to what remains of the deadline; redirects are
         * refused, and only a 200 response with identity encoding is accepted.
         */
        @Override
        public JSONObject request(String endpoint, String method, JSONObject body, long deadline,
                BoundedHttps.CancelToken token, String routingPhase) throws Exception {
            // Holds the live connection so await's cancellation callback can disconnect it from
            // another thread while the worker is blocked.
            AtomicReference<HttpsURLConnection> active = new AtomicReference<>();
            return IndividualInvitations.await(() -> {
                if (token.cancelled || Thread.currentThread().isInterrupted()
                        || System.currentTimeMillis() >= deadline) {
                    throw new IOException("Invitation cancelled");
                }
                URL url = new URL(endpoint);
                if (!"https".equals(url.getProtocol())) {
                    throw new IOException("HTTPS required");
                }
                HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
                active.set(connection);
                try {
                    long remaining = deadline - System.currentTimeMillis();
                    if (remaining <= 0 || token.cancelled) {
                        throw new IOException("Invitation cancelled");
                    }
                    // Both timeouts are at least 1 ms, since zero would mean no timeout for
                    // HttpURLConnection.
                    connection.setConnectTimeout((int) Math.max(1L, Math.min(3_500L, remaining)));
                    connection.setReadTimeout((int) Math.max(1L, Math.min(5_000L, remaining)));
                    connection.setInstanceFollowRedirects(false);
                    connection.setUseCaches(false);
                    connection.setRequestMethod(method);
                    connection.setRequestProperty("Cache-Control", "no-cache");
                    // Asking for identity encoding, and rejecting any other Content-Encoding
                    // below, keeps the bounded read working on raw bytes.
                    connection.setRequestProperty("Accept-Encoding", "identity");
                    if (routingPhase != null) {
                        connection.setRequestProperty("X-Union-Routing", routingPhase);
                    }
                    if (body != null) {
                        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
                        if (bytes.length > MAX_PACKET) {
                            throw new IOException("Invitation request bound");
                        }
                        connection.setDoOutput(true);
                        connection.setRequestProperty("Content-Type",
                                "application/json; charset=utf-8");
                        // Fixed-length streaming sends exactly the checked byte count without
                        // buffering the whole body in the connection.
                        connection.setFixedLengthStreamingMode(bytes.length);
                        try (OutputStream out = connection.getOutputStream()) {
                            out.write(bytes);
                        }
                    }
                    // Last check before blocking on the response, so a cancel during the upload
                    // stops here.
                    if (token.cancelled || System.currentTimeMillis() >= deadline) {
                        throw new IOException("Invitation cancelled");
                    }
                    if (connection.getResponseCode() != 200) {
                        throw new IOException("Invitation HTTP response unavailable");
                    }
                    // A missing header is accepted as identity; any other value throws.
                    String encoding = connection.getHeaderField("Content-Encoding");
                    if (encoding != null && !"identity".equalsIgnoreCase(encoding)) {
                        throw new IOException("Invitation response encoding");
                    }
                    String text;
                    try (InputStream input = connection.getInputStream()) {
                        text = PeerEnrollment.read(input, MAX_PACKET);
                    }
                    if (token.cancelled || Thread.currentThread().isInterrupted()
                            || System.currentTimeMillis() >= deadline) {
                        throw new IOException("Invitation cancelled");
                    }
                    // The body is parsed only after the final cancellation check, so a late
                    // response is dropped unparsed.
                    JSONObject response = new JSONObject(text);
                    // Report the replica peers header to an interested caller.
                    Consumer<String> headers = this.headers;
                    if (headers != null) {
                        headers.accept(connection.getHeaderField("X-Union-Replica-Peers"));
                    }
                    return response;
                } finally {
                    // compareAndSet clears the slot only if it still holds this connection. If the
                    // cancellation callback runs afterwards, getAndSet returns null and disconnect
                    // does nothing.
                    active.compareAndSet(connection, null);
                    IndividualInvitations.disconnect(connection);
                }
            }, deadline, token, () -> IndividualInvitations.disconnect(active.getAndSet(null)));
        }
    }
}
