/*
 * Copies the bundled rescue kit asset into app storage once per installed version and hands
 * callers the stored file and its descriptor. warm runs ensure on a background thread so the copy
 * is usually done before a screen needs it. ensure is synchronized, so the warm thread and a
 * foreground caller never write kit.partial at the same time. A stored kit is reused only when its
 * descriptor's versionCode, byte count and SHA-256 all match the installed version and the file.
 */
package org.dralara.app;

import android.content.Context;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import org.json.JSONObject;

/**
 * Keeps the public rescue host kit ZIP (the asset PublicRescueFiles.ASSET) and its descriptor
 * stored on the device, in filesDir/host-kit. The descriptor is {v:1, kind:"public-rescue-package",
 * bytes, sha256 (hex), versionCode}: the kit came with this versionCode of the app.
 */
final class HostKitStore {
    /**
     * Upper bound on the copied asset, 64 MiB; ensure aborts the copy once the running total would
     * pass it.
     */
    static final long MAX_KIT = 64L * 1024 * 1024;

    private HostKitStore() {
    }

    /** Starts preparing the kit in the background; never blocks or throws. */
    static void warm(Context context) {
        // The application context keeps the thread from holding on to a short-lived context such
        // as an activity.
        Context application = context.getApplicationContext();
        Thread warm = new Thread(() -> {
            try {
                ensure(application);
            } catch (Exception unavailable) {
                // ensure reports the failure when the kit is needed.
            }
        }, "host-kit-warm");
        warm.setDaemon(true);
        warm.start();
    }

    /**
     * Makes sure the kit is stored locally and returns it. A stored kit is kept while it belongs
     * to the installed version and still matches its descriptor; otherwise the asset is copied
     * again.
     */
    static synchronized File ensure(Context context) throws Exception {
        File directory = new File(context.getFilesDir(), "host-kit");
        File kit = new File(directory, PublicRescueFiles.ASSET);
        File stored = new File(directory, "descriptor.json");
        try {
            JSONObject descriptor = new JSONObject(new String(Files.readAllBytes(stored.toPath()),
                    StandardCharsets.UTF_8));
            // The length is compared before the hash, so a truncated file is caught without
            // reading it. Any failure here, such as a missing descriptor or unparsable JSON, falls
            // through to a fresh copy.
            if (descriptor.getLong("versionCode") == RequiredUpdateGate.version(context)
                    && kit.length() == descriptor.getLong("bytes")
                    && sha256(kit).equals(descriptor.getString("sha256"))) return kit;
        } catch (Exception missing) {
            // Copied below.
        }
        if (!directory.isDirectory() && !directory.mkdirs())
            throw new IOException("Host kit directory not created");
        File partial = new File(directory, "kit.partial");
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        long total = 0;
        try (InputStream in = context.getAssets().open(PublicRescueFiles.ASSET);
             FileOutputStream out = new FileOutputStream(partial)) {
            byte[] buffer = new byte[64 * 1024];
            for (int n; (n = in.read(buffer)) != -1; ) {
                // Written as n > MAX_KIT - total so the sum cannot overflow; e.g. with total at
                // MAX_KIT - 10, a 64 KiB read throws and nothing past the bound is written.
                if (n > MAX_KIT - total) throw new IOException("Host kit exceeds its bound");
                out.write(buffer, 0, n);
                digest.update(buffer, 0, n);
                total += n;
            }
            // The data is forced to disk before the rename, so the renamed kit never lacks bytes
            // that were written.
            out.getFD().sync();
        }
        // The kit is replaced before the descriptor. If the process dies in between, the old
        // descriptor's size or hash no longer matches the new file, and the next ensure copies
        // again.
        Files.move(partial.toPath(), kit.toPath(), StandardCopyOption.REPLACE_EXISTING);
        JSONObject descriptor = Ledger.obj("v", 1, "kind", "public-rescue-package",
                "bytes", total, "sha256", PublicDownloadRoute.hex(digest.digest()),
                "versionCode", RequiredUpdateGate.version(context));
        // Written to a side file and then moved over descriptor.json, so descriptor.json is only
        // ever replaced by a fully written file.
        File next = new File(directory, "descriptor.partial");
        try (OutputStream out = new FileOutputStream(next)) {
            out.write(descriptor.toString().getBytes(StandardCharsets.UTF_8));
        }
        Files.move(next.toPath(), stored.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return kit;
    }

    /** The kit descriptor, with long "bytes" and hex "sha256". */
    static JSONObject descriptor(Context context) throws Exception {
        // Calling ensure first means the returned descriptor always describes a kit checked or
        // copied for the installed version.
        File directory = ensure(context).getParentFile();
        return new JSONObject(new String(Files.readAllBytes(
                new File(directory, "descriptor.json").toPath()), StandardCharsets.UTF_8));
    }

    /** Lowercase hex SHA-256 of a file. */
    static String sha256(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[64 * 1024];
            for (int n; (n = in.read(buffer)) != -1; ) digest.update(buffer, 0, n);
        }
        return PublicDownloadRoute.hex(digest.digest());
    }
}
