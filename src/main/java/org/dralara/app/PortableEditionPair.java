package org.dralara.app;

import android.content.Context;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import javax.net.ssl.HttpsURLConnection;
import org.json.JSONObject;

/**
 * Gathers the verified Persian and Arabic installer APKs for the portable host package. The
 * Persian one is the signed release the update check stored (RequiredUpdateGate) with the APK that
 * matches it: the downloaded update or the installed app. The Arabic one is the same version's
 * signed release and APK that a known host publishes (public-android-release-ar.json,
 * app-release-ar.apk), downloaded once into filesDir.
 */
final class PortableEditionPair {
    private PortableEditionPair() {
    }

    /** Collects the installers; throws when the Persian one is not ready. */
    static Bundle gather(Context context) throws Exception {
        String key = EnrollmentLink.trustedKey(context);
        String raw = context.getSharedPreferences(RequiredUpdateGate.PREFS, Context.MODE_PRIVATE)
                .getString("release", "");
        JSONObject release = PublicDownloadRoute.release(raw, key, System.currentTimeMillis());
        for (File apk : new File[] {RequiredUpdateGate.file(context),
                new File(context.getApplicationInfo().sourceDir)}) {
            if (matches(apk, release))
                return new Bundle(new Pair(apk, release, raw), arabic(context, key, release));
        }
        throw new IOException("No installer matches the signed release");
    }

    /**
     * Throws when the installer does not match the kit described by kitDescriptor: its signed
     * release must verify, describe its APK, and carry the kit's versionCode.
     */
    static void requireKit(Pair installer, JSONObject kitDescriptor, String trustedKey)
            throws Exception {
        JSONObject signed = PublicDownloadRoute.release(installer.raw, trustedKey,
                System.currentTimeMillis());
        if (!RequiredUpdateGate.sameRelease(signed, installer.release)
                || !matches(installer.apk, signed)
                || signed.getLong("versionCode") != kitDescriptor.getLong("versionCode"))
            throw new IOException("Installer does not match the host kit");
    }

    private static Pair arabic(Context context, String key, JSONObject persian) {
        for (String host : OnlineHostStatus.known(context)) {
            try {
                String raw = RequiredUpdateGate.text(host
                        + "?action=download&file=public-android-release-ar.json",
                        System.currentTimeMillis() + 10_000L);
                JSONObject release = PublicDownloadRoute.release(raw, key,
                        System.currentTimeMillis());
                if (release.getLong("versionCode") != persian.getLong("versionCode")) continue;
                File apk = new File(context.getFilesDir(), "app-release-ar.apk");
                if (!matches(apk, release)) {
                    download(host + "?action=download&file=app-release-ar.apk", apk, release);
                }
                return new Pair(apk, release, raw);
            } catch (Exception unavailable) {
                // The next host may publish it.
            }
        }
        return null;
    }

    private static void download(String url, File apk, JSONObject release) throws Exception {
        File partial = new File(apk.getPath() + ".partial");
        long expected = release.getLong("bytes");
        HttpsURLConnection connection = RequiredUpdateGate.open(url,
                System.currentTimeMillis() + 240_000L);
        try (InputStream in = connection.getInputStream();
             FileOutputStream out = new FileOutputStream(partial)) {
            byte[] buffer = new byte[64 * 1024];
            long total = 0;
            for (int n; (n = in.read(buffer)) != -1; total += n) {
                if (n > expected - total) throw new IOException("Installer exceeds its bound");
                out.write(buffer, 0, n);
            }
        } finally {
            connection.disconnect();
        }
        if (!matches(partial, release)) {
            partial.delete();
            throw new IOException("Downloaded installer differs from its release");
        }
        Files.move(partial.toPath(), apk.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /** True when file is a regular file of the release's size and SHA-256. */
    private static boolean matches(File file, JSONObject release) throws Exception {
        return file.isFile() && file.length() == release.getLong("bytes")
                && HostKitStore.sha256(file).equals(release.getString("sha256"));
    }

    static final class Bundle {
        final Pair persian;
        /** Null when there is no Arabic edition. */
        final Pair arabic;

        Bundle(Pair persian, Pair arabic) {
            this.persian = persian;
            this.arabic = arabic;
        }
    }

    static final class Pair {
        final File apk;
        /** The verified release body, with "bytes" and "sha256". */
        final JSONObject release;
        /** The signed release JSON text. */
        final String raw;

        Pair(File apk, JSONObject release, String raw) {
            this.apk = apk;
            this.release = release;
            this.raw = raw;
        }
    }
}
