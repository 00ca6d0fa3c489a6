/*
 * Assembles one zip in the cache directory from the host kit and its descriptor plus a Persian
 * installer and an optional Arabic one. It first checks that the installers can be gathered, that
 * they match the kit, and that there is enough free space. Gathering or matching failures and low
 * space surface as NotReady with a user-facing message in place of the underlying exception.
 * PortableHostArchive.write does the packing into the open stream.
 */
package org.dralara.app;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONObject;

/** Builds a temporary zip holding the host kit and the installer releases. */
final class PortableHostPackage {
    private PortableHostPackage() {}
    /**
     * Marks a state the user can resolve by retrying later; as an IOException, it is also caught
     * by handlers for I/O failures.
     */
    static final class NotReady extends IOException {
        NotReady(String message) { super(message); }
    }
    /** Returns a temporary zip in the app's cache directory; the caller owns it. */
    static File prepare(Context context) throws Exception {
        File host = HostKitStore.ensure(context);
        JSONObject descriptor = HostKitStore.descriptor(context);
        PortableEditionPair.Bundle sealedInstallers;
        try {
            sealedInstallers = PortableEditionPair.gather(context);
        } catch (Exception required) {
            throw new NotReady("بستهٔ کد آماده است، اما فایل نصب معتبرِ نسخه‌های لازم هنوز آماده نیست. "
                    + "برنامه را با اینترنت باز کنید و پس از پایان بررسی نسخه دوباره ذخیره کنید.");
        }
        PortableEditionPair.Pair persian = sealedInstallers.persian;
        PortableEditionPair.Pair arabic = sealedInstallers.arabic;
        try {
            String key = EnrollmentLink.trustedKey(context);
            PortableEditionPair.requireKit(persian, descriptor, key);
            // The Arabic installer is optional, so only the Persian one is checked in every case.
            if (arabic != null) PortableEditionPair.requireKit(arabic, descriptor, key);
        } catch (Exception required) {
            throw new NotReady("نسخه‌های نصب و بستهٔ میزبانی هنوز با هم هماهنگ نیستند. "
                    + "برنامه را آنلاین باز کنید و پس از آماده‌شدن فایل‌های هم‌نسخه دوباره ذخیره کنید.");
        }
        // Total payload bytes; for example, a 40 MiB kit with two 25 MiB installers is 90 MiB, so
        // at least 92 MiB must be usable.
        long body = descriptor.getLong("bytes") + persian.release.getLong("bytes")
                + (arabic == null ? 0 : arabic.release.getLong("bytes"));
        // Require 2 MiB of headroom beyond the payload sizes.
        if (context.getCacheDir().getUsableSpace() < body + 2L * 1024 * 1024)
            throw new NotReady("برای آماده‌سازی بستهٔ کامل میزبانی، فضای خالی بیشتری در حافظهٔ گوشی لازم است. کمی فضا آزاد کنید و دوباره ذخیره کنید.");
        File temporary = File.createTempFile("mirza-hosting-public-", ".zip",
                context.getCacheDir());
        try {
            // Flush and sync so the archive is complete on disk before it is returned.
            try (FileOutputStream out = new FileOutputStream(temporary)) {
                PortableHostArchive.write(host, descriptor.getLong("bytes"),
                        descriptor.getString("sha256"), persian.apk, persian.release.getLong("bytes"),
                        persian.release.getString("sha256"), descriptor.toString(), persian.raw,
                        arabic == null ? null : arabic.apk, arabic == null ? 0 : arabic.release.getLong("bytes"),
                        arabic == null ? null : arabic.release.getString("sha256"), arabic == null ? null : arabic.raw, out);
                out.flush(); out.getFD().sync();
            }
            return temporary;
        } catch (Throwable failure) {
            // Any failure while writing, errors included, removes the partial temp file before
            // rethrowing, so the caller receives a file only after it has been fully written.
            temporary.delete();
            throw failure;
        }
    }
}
