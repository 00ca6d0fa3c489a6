// Stand-in host area "release": the Android release the host offers. It builds the package with
// aapt (a manifest-only APK of org.dralara.app at the offered version), signs it as a JAR (v1) with
// its own "authority" certificate, since it has no campaign signing key, and signs the release
// document that names the package's size and SHA-256. The host serves both to the update check
// (action download) and as the public download site (/release.json, /app.apk and the landing page).
package org.dralara.standin;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipFile;
import jdk.security.jarsigner.JarSigner;
import org.json.JSONObject;

public final class ReleaseActions {
    private static final String APK = "application/vnd.android.package-archive";
    /** The package served ("apk"), and the signed release document that describes it ("release"). */
    private static final Map<String, Object> OFFERED = StandInHost.shared("release");

    private ReleaseActions() {
    }

    static void register() throws Exception {
        offer(Long.parseLong(StandInHost.setting("release.versionCode")),
                StandInHost.setting("release.versionName"));
        StandInHost.ACTIONS.put("download", ReleaseActions::download);
        StandInHost.ACTIONS.put("/release.json", request -> StandInHost.Reply.json(release()));
        StandInHost.ACTIONS.put("/app.apk", request -> apk());
        StandInHost.ACTIONS.put("/", request -> new StandInHost.Reply(200,
                "text/html; charset=utf-8", ("<!doctype html><html lang=\"fa\" dir=\"rtl\">"
                + "<meta charset=\"utf-8\"><title>دکتر الارا</title><script type=\"module\" "
                + "src=\"app.mjs\"></script><a id=\"download\" href=\"app.apk\">دریافت برنامه</a>"
                + "</html>").getBytes(java.nio.charset.StandardCharsets.UTF_8)));
    }

    /**
     * Offers a new release from now on: builds and signs the package of this version and signs
     * its document (createdAt now, signerSha256 the campaign signer that standin.properties names).
     */
    public static synchronized void offer(long versionCode, String versionName) throws Exception {
        Path dir = Files.createTempDirectory("standin-release");
        try {
            Files.writeString(dir.resolve("AndroidManifest.xml"), "<manifest xmlns:android="
                    + "\"http://schemas.android.com/apk/res/android\" package=\"org.dralara.app\" "
                    + "android:versionCode=\"" + versionCode + "\" android:versionName=\""
                    + versionName + "\"><uses-sdk android:minSdkVersion=\"26\" "
                    + "android:targetSdkVersion=\"34\"/><application/></manifest>");
            Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M",
                    dir.resolve("AndroidManifest.xml").toString(), "-I",
                    StandInHost.setting("release.framework"), "-F",
                    dir.resolve("unsigned.apk").toString()).inheritIO().start();
            if (aapt.waitFor() != 0) throw new IllegalStateException("aapt failed");
            KeyStore store = StandInHost.store();
            char[] password = StandInHost.setting("store.password").toCharArray();
            JarSigner signer = new JarSigner.Builder((PrivateKey) store.getKey("authority",
                    password), CertificateFactory.getInstance("X.509").generateCertPath(
                    Arrays.asList(store.getCertificateChain("authority"))))
                    .digestAlgorithm("SHA-256").signatureAlgorithm("SHA256withECDSA")
                    .signerName("STANDIN").build();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (ZipFile unsigned = new ZipFile(dir.resolve("unsigned.apk").toFile())) {
                signer.sign(unsigned, out);
            }
            offer(out.toByteArray(), versionCode, versionName);
        } finally {
            for (String name : new String[] {"AndroidManifest.xml", "unsigned.apk"})
                Files.deleteIfExists(dir.resolve(name));
            Files.deleteIfExists(dir);
        }
    }

    /**
     * Offers the given package as the release of this version from now on (tests: the build the
     * phone runs, as the campaign publishes it), with its signed document.
     */
    public static void offer(byte[] pack, long versionCode, String versionName)
            throws Exception {
        StringBuilder sha = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(pack))
            sha.append(String.format(Locale.US, "%02x", b & 0xff));
        JSONObject release = StandInHost.signed(new JSONObject().put("v", 1)
                .put("kind", "android-release").put("package", "org.dralara.app")
                .put("versionCode", versionCode).put("versionName", versionName)
                .put("bytes", pack.length).put("sha256", sha.toString())
                .put("signerSha256", StandInHost.setting("release.signer"))
                .put("apk", "./app.apk").put("createdAt", System.currentTimeMillis()));
        synchronized (OFFERED) {
            OFFERED.put("apk", pack);
            OFFERED.put("release", release.toString());
        }
    }

    /** Plays a damaged copy: one byte of the package changes, its signed document stays. */
    public static void damage() {
        synchronized (OFFERED) {
            byte[] apk = ((byte[]) OFFERED.get("apk")).clone();
            apk[apk.length / 2] ^= 1;
            OFFERED.put("apk", apk);
        }
    }

    private static JSONObject release() throws Exception {
        return new JSONObject((String) OFFERED.get("release"));
    }

    private static StandInHost.Reply apk() {
        byte[] apk = (byte[]) OFFERED.get("apk");
        StandInHost.Reply reply = new StandInHost.Reply(200, APK, apk);
        // A HEAD request gets no body, so its length is set here.
        reply.headers.put("Content-Length", Integer.toString(apk.length));
        return reply;
    }

    private static StandInHost.Reply download(StandInHost.Request request) throws Exception {
        String file = request.query.getOrDefault("file", "");
        if ("public-android-release.json".equals(file)) return StandInHost.Reply.json(release());
        if ("app-release.apk".equals(file)) return apk();
        throw new StandInHost.Refusal(404, "file");
    }
}
