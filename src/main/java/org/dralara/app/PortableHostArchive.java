/*
 * Builds one ZIP that bundles a host kit archive, one or two APKs, their JSON metadata and a fixed
 * readme, and streams it to a stream the caller supplies. Each write method checks sizes and hex
 * digests first, then wraps the output in a byte-counting filter capped at MAX_BYTES. It then adds
 * entries in a fixed order through file and text. While copying, file re-checks each source on
 * disk and compares its SHA-256 with the expected value, so any mismatch aborts the archive with
 * an IOException. The caller's stream is flushed but left open.
 */
package org.dralara.app;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class PortableHostArchive {
    /**
     * 280 MiB. The worst bilingual input is 64 + 100 + 100 = 264 MiB of sources, which leaves 16
     * MiB for up to 80 KiB of JSON, the readme and ZIP framing.
     */
    static final long MAX_BYTES = 293_601_280L;
    /**
     * Fixed text that both write variants encode as UTF-8 into READ-FIRST-fa.txt. No part of it
     * comes from the arguments.
     */
    static final String README = "\u0628\u0633\u062a\u0647\u0654 \u06a9\u0627\u0645\u0644 \u0646\u0635\u0628 \u0645\u06cc\u0632\u0628\u0627\u0646\u06cc \u0645\u06cc\u0631\u0632\u0627\u06cc \u062d\u0631\u0645\n\n"
            + "1. \u0627\u06cc\u0646 \u0641\u0627\u06cc\u0644 \u0631\u0627 \u062f\u0631 \u06cc\u06a9 \u067e\u0648\u0634\u0647\u0654 \u062a\u0627\u0632\u0647 \u0627\u0633\u062a\u062e\u0631\u0627\u062c \u06a9\u0646\u06cc\u062f.\n"
            + "2. public-rescue-host-kit.zip \u0631\u0627 \u062f\u0631 \u0647\u0645\u0627\u0646 \u067e\u0648\u0634\u0647 \u0627\u0633\u062a\u062e\u0631\u0627\u062c \u06a9\u0646\u06cc\u062f.\n"
            + "3. \u0628\u0631\u0627\u06cc \u0647\u0627\u0633\u062a\u060c shared-host.zip\u061b \u0628\u0631\u0627\u06cc VPS\u060c vps-host.zip \u0631\u0627 \u0628\u0627\u0632 \u0648 \u0627\u0633\u062a\u062e\u0631\u0627\u062c \u06a9\u0646\u06cc\u062f.\n"
            + "4. \u067e\u0648\u0634\u0647\u0654 public-files\u060c \u0641\u0627\u06cc\u0644 public-rescue-package.json \u0648 ZIP \u0627\u0635\u0644\u06cc \u06a9\u062f \u0631\u0627 \u06a9\u0646\u0627\u0631 \u067e\u0648\u0634\u0647\u0654 \u0627\u0646\u062a\u062e\u0627\u0628\u200c\u0634\u062f\u0647 \u0646\u06af\u0647 \u062f\u0627\u0631\u06cc\u062f. \u0641\u0627\u06cc\u0644\u200c\u0647\u0627\u06cc \u0633\u0627\u06cc\u062a \u0642\u0628\u0644\u06cc \u0631\u0627 \u067e\u0627\u06a9 \u0646\u06a9\u0646\u06cc\u062f.\n"
            + "5. \u0647\u0627\u0633\u062a: \u06a9\u0644 \u0627\u06cc\u0646 \u0686\u06cc\u062f\u0645\u0627\u0646 \u0631\u0627 \u062f\u0631 \u067e\u0648\u0634\u0647\u200c\u0627\u06cc \u062a\u0627\u0632\u0647 \u0645\u0627\u0646\u0646\u062f union \u0628\u0627\u0631\u06af\u0630\u0627\u0631\u06cc \u06a9\u0646\u06cc\u062f\u061b \u0635\u0641\u062d\u0647\u0654 union/shared-host/developers.html \u0631\u0627 \u0628\u0627 HTTPS \u0628\u0627\u0632 \u06a9\u0646\u06cc\u062f.\n"
            + "6. VPS: \u062f\u0631 \u067e\u0648\u0634\u0647\u0654 vps-host \u0641\u0631\u0645\u0627\u0646 sudo bash install-vps.sh \u0631\u0627 \u0627\u062c\u0631\u0627 \u06a9\u0646\u06cc\u062f \u0648 \u062f\u0627\u0645\u0646\u0647\u0654 \u062e\u0648\u062f\u062a\u0627\u0646 \u0631\u0627 \u0628\u062f\u0647\u06cc\u062f.\n"
            + "7. \u0627\u0632 \u0635\u0641\u062d\u0647\u0654 \u0628\u0631\u0646\u0627\u0645\u0647\u200c\u0646\u0648\u06cc\u0633\u0627\u0646\u0650 \u062f\u0627\u0645\u0646\u0647\u0654 \u062e\u0648\u062f\u062a\u0627\u0646\u060c \u0622\u0632\u0645\u0648\u0646\u200c\u0647\u0627 \u0631\u0627 \u0627\u062c\u0631\u0627 \u06a9\u0646\u06cc\u062f. \u0633\u0644\u0627\u0645\u062a \u0633\u0631\u0648\u06cc\u0633 \u0628\u0627 \u06a9\u0627\u0645\u0644\u200c\u0634\u062f\u0646 \u0647\u0645\u06af\u0627\u0645\u200c\u0633\u0627\u0632\u06cc \u06cc\u06a9\u0633\u0627\u0646 \u0646\u06cc\u0633\u062a\u061b \u0646\u062a\u06cc\u062c\u0647 \u0648 \u0639\u0644\u062a \u0647\u0631 \u0622\u0632\u0645\u0648\u0646 \u0631\u0627 \u0628\u062e\u0648\u0627\u0646\u06cc\u062f.\n"
            + "8. \u0646\u0634\u0627\u0646\u06cc \u06a9\u0627\u0645\u0644 HTTPS \u0631\u0627 \u0628\u0647 \u0627\u0648\u0644\u06cc\u0646 \u06af\u0648\u0634\u06cc \u0645\u0639\u0631\u0641\u06cc \u06a9\u0646\u06cc\u062f. \u0627\u06af\u0631 \u0646\u0634\u0627\u0646\u06cc\u200c\u0647\u0627\u06cc \u0642\u0628\u0644\u06cc \u0642\u0637\u0639 \u0634\u062f\u0647\u200c\u0627\u0646\u062f\u060c \u0622\u0646 \u06af\u0648\u0634\u06cc \u0645\u06cc\u200c\u062a\u0648\u0627\u0646\u062f \u0646\u0634\u0627\u0646\u06cc \u062a\u0627\u0632\u0647 \u0631\u0627 \u0627\u0632 \u0631\u0627\u0647 \u0628\u0644\u0648\u062a\u0648\u062b \u0628\u0647 \u06af\u0648\u0634\u06cc\u200c\u0647\u0627\u06cc \u0646\u0632\u062f\u06cc\u06a9 \u0645\u0646\u062a\u0642\u0644 \u06a9\u0646\u062f.\n\n"
            + "\u0641\u0627\u06cc\u0644 \u0646\u0635\u0628 \u0648 \u0645\u0634\u062e\u0635\u0627\u062a \u0627\u0645\u0636\u0627\u0634\u062f\u0647\u0654 \u0622\u0646 \u062f\u0631 public-files \u0647\u0633\u062a\u0646\u062f. \u0628\u0633\u062a\u0647\u0654 \u06a9\u062f \u062c\u062f\u0627 \u0648 \u0628\u0631\u0631\u0633\u06cc\u200c\u0634\u062f\u0646\u06cc \u0627\u0633\u062a\u061b \u0627\u06cc\u0646 ZIP\u060c \u062e\u0648\u062f\u0634 \u0631\u0627 \u062f\u0627\u062e\u0644 \u062e\u0648\u062f\u0634 \u0642\u0631\u0627\u0631 \u0646\u0645\u06cc\u200c\u062f\u0647\u062f.\n"
            + "\u0627\u06cc\u0646 \u0628\u0633\u062a\u0647 \u0641\u0642\u0637 \u0641\u0627\u06cc\u0644\u200c\u0647\u0627\u06cc \u0639\u0645\u0648\u0645\u06cc \u0648 \u06af\u0648\u0627\u0647\u06cc\u200c\u0647\u0627\u06cc \u0639\u0645\u0648\u0645\u06cc\u0650 \u0645\u062c\u0627\u0632 \u0631\u0627 \u062f\u0627\u0631\u062f\u061b \u0646\u0627\u0645\u060c \u0634\u0645\u0627\u0631\u0647\u0654 \u062a\u0645\u0627\u0633 \u0648 \u0631\u0645\u0632 \u0645\u062f\u06cc\u0631\u06cc\u062a \u0627\u0632 \u06af\u0648\u0634\u06cc \u0635\u0627\u062f\u0631 \u0646\u0645\u06cc\u200c\u0634\u0648\u0646\u062f.\n";

    /**
     * Only static helpers, so no instances.
     */
    private PortableHostArchive() {
    }

    /**
     * Writes the single-edition layout of five entries. Any failed check throws IOException.
     */
    static void write(File kitFile, long kitSize, String kitSha256, File apkFile, long apkSize,
                      String apkSha256, String packageJson, String androidJson, OutputStream out)
            throws Exception {
        // The kit must be 1 byte to 64 MiB and the APK 1 byte to 100 MiB. Each digest must be
        // exactly 64 lowercase hex characters, so an uppercase digest is rejected here.
        if (out == null || kitSize < 1L || kitSize > 64L * 1024L * 1024L
                || apkSize < 1L || apkSize > 100L * 1024L * 1024L
                || !kitSha256.matches("[0-9a-f]{64}") || !apkSha256.matches("[0-9a-f]{64}")) {
            throw new IOException("Invalid public package bounds");
        }
        // The JSON is encoded once so the caps below apply to UTF-8 byte length, not char count. A
        // Persian letter, for example, takes two bytes.
        byte[] packageJsonBytes = packageJson.getBytes(StandardCharsets.UTF_8);
        byte[] androidJsonBytes = androidJson.getBytes(StandardCharsets.UTF_8);
        if (packageJsonBytes.length > 16 * 1024 || androidJsonBytes.length > 32 * 1024) {
            throw new IOException("Public metadata exceeds bounds");
        }
        // Counts every byte that reaches the caller's stream and stops the archive once it would
        // pass MAX_BYTES.
        FilterOutputStream limitedOut = new FilterOutputStream(out) {
            private long count;

            @Override public void write(int b) throws IOException {
                // The count is raised before the check, so byte number MAX_BYTES + 1 throws before
                // it is written.
                if (++count > MAX_BYTES) throw new IOException("Portable package too large");
                out.write(b);
            }

            @Override public void write(byte[] buf, int off, int len) throws IOException {
                // Comparing len against the remaining room avoids overflowing count + len. With
                // count = MAX_BYTES - 10 and len = 20, it throws and nothing is written. The
                // override also passes each chunk through whole, instead of the inherited
                // byte-by-byte loop.
                if (len < 0 || len > MAX_BYTES - count) {
                    throw new IOException("Portable package too large");
                }
                out.write(buf, off, len);
                count += len;
            }

            // Closing the ZIP closes this filter, which only flushes. The caller keeps ownership
            // of the underlying stream and must close it.
            @Override public void close() throws IOException {
                flush();
            }
        };
        // A normal exit from this block finishes the ZIP, including its central directory. If an
        // exception is thrown, the bytes already sent are not a valid archive.
        try (ZipOutputStream zip = new ZipOutputStream(limitedOut)) {
            // Level zero keeps entry data close to source size, so the byte cap tracks the sizes
            // checked above.
            zip.setLevel(Deflater.NO_COMPRESSION);
            // The kit comes first and the readme last. The bilingual variant repeats this order
            // before adding its extra entries.
            file(zip, "public-rescue-host-kit.zip", kitFile, kitSize, kitSha256);
            text(zip, "public-rescue-package.json", packageJsonBytes);
            file(zip, "public-files/app-release.apk", apkFile, apkSize, apkSha256);
            text(zip, "public-files/public-android-release.json", androidJsonBytes);
            text(zip, "READ-FIRST-fa.txt", README.getBytes(StandardCharsets.UTF_8));
        }
    }

    // Without an Arabic APK this falls back to the single-edition archive.
    static void write(File kitFile, long kitSize, String kitSha256,
                      File apkFile, long apkSize, String apkSha256,
                      String packageJson, String androidJson,
                      File arApkFile, long arApkSize, String arApkSha256,
                      String arAndroidJson, OutputStream out)
            throws Exception {
        // With no Arabic APK, arApkSize, arApkSha256 and arAndroidJson are ignored and the
        // single-edition method does all the work.
        if (arApkFile == null) {
            write(kitFile, kitSize, kitSha256, apkFile, apkSize, apkSha256,
                    packageJson, androidJson, out);
            return;
        }
        // Same bounds as the single-edition method, plus the Arabic APK: 1 byte to 100 MiB, with a
        // 64-character lowercase hex digest. A null Arabic digest is reported as IOException
        // instead of failing inside matches.
        if (out == null || kitSize < 1L || kitSize > 64L * 1024L * 1024L
                || apkSize < 1L || apkSize > 100L * 1024L * 1024L
                || arApkSize < 1L || arApkSize > 100L * 1024L * 1024L
                || !kitSha256.matches("[0-9a-f]{64}") || !apkSha256.matches("[0-9a-f]{64}")
                || arApkSha256 == null || !arApkSha256.matches("[0-9a-f]{64}")) {
            throw new IOException("Invalid bilingual public package bounds");
        }
        byte[] packageJsonBytes = packageJson.getBytes(StandardCharsets.UTF_8);
        byte[] androidJsonBytes = androidJson.getBytes(StandardCharsets.UTF_8);
        // The Arabic metadata shares the 32 KiB cap of the other Android JSON.
        byte[] arAndroidJsonBytes = arAndroidJson.getBytes(StandardCharsets.UTF_8);
        if (packageJsonBytes.length > 16 * 1024 || androidJsonBytes.length > 32 * 1024
                || arAndroidJsonBytes.length > 32 * 1024) {
            throw new IOException("Public metadata exceeds bounds");
        }
        // Same capped, flush-only filter as in the single-edition method.
        FilterOutputStream limitedOut = new FilterOutputStream(out) {
            private long count;
            @Override public void write(int b) throws IOException {
                if (++count > MAX_BYTES) throw new IOException("Portable package too large");
                out.write(b);
            }
            @Override public void write(byte[] buf, int off, int len) throws IOException {
                if (len < 0 || len > MAX_BYTES - count) throw new IOException("Portable package too large");
                out.write(buf, off, len);
                count += len;
            }
            @Override public void close() throws IOException { flush(); }
        };
        // Same closing rules as the single-edition method: the caller's stream stays open and
        // partial output on failure is unusable.
        try (ZipOutputStream zip = new ZipOutputStream(limitedOut)) {
            zip.setLevel(Deflater.NO_COMPRESSION);
            file(zip, "public-rescue-host-kit.zip", kitFile, kitSize, kitSha256);
            text(zip, "public-rescue-package.json", packageJsonBytes);
            file(zip, "public-files/app-release.apk", apkFile, apkSize, apkSha256);
            text(zip, "public-files/public-android-release.json", androidJsonBytes);
            text(zip, "READ-FIRST-fa.txt", README.getBytes(StandardCharsets.UTF_8));
            // The Arabic entries go after the readme, so the first five entries match the
            // single-edition layout exactly.
            file(zip, "public-files/app-release-ar.apk", arApkFile, arApkSize, arApkSha256);
            text(zip, "public-files/public-android-release-ar.json", arAndroidJsonBytes);
        }
    }

    /**
     * Stores in-memory bytes as one entry. Their size was already capped by the caller, so no
     * further checks happen here.
     */
    private static void text(ZipOutputStream zip, String name, byte[] data) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(data);
        zip.closeEntry();
    }

    /**
     * Copies a file into a new entry and checks it against the expected size and SHA-256 both
     * before and during the copy.
     */
    private static void file(ZipOutputStream zip, String name, File file, long size, String sha256Hex)
            throws Exception {
        // isFile follows links, so the symlink test is needed to reject a link to a regular file.
        // The length is compared before an entry is opened, so this failure adds nothing to the
        // ZIP.
        if (!file.isFile() || Files.isSymbolicLink(file.toPath()) || file.length() != size) {
            throw new IOException("Public source size differs");
        }
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        long total = 0L;
        // The entry is opened before reading. A failure below leaves it open, with its bytes
        // already in the stream.
        zip.putNextEntry(new ZipEntry(name));
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[64 * 1024];
            int n;
            while ((n = input.read(buffer)) != -1) {
                // This stops a file that grows after the length check, before the extra bytes are
                // written. With size = 100000, total = 65536 and n = 65536, only 34464 bytes
                // remain, so it throws.
                if (n > size - total) throw new IOException("Public source grew");
                zip.write(buffer, 0, n);
                // The digest covers exactly the bytes sent to the ZIP, so a match proves the
                // stored entry.
                digest.update(buffer, 0, n);
                total += n;
            }
        }
        StringBuilder hex = new StringBuilder();
        // Masking with 0xff turns a negative byte into its unsigned value; for example, -1 becomes
        // 255, which prints as "ff". Locale.ROOT keeps the digits ASCII.
        for (byte b : digest.digest()) hex.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        // Checking total catches a file that shrank after the length check. The string comparison
        // is case-sensitive, which works because both callers only accept lowercase digests.
        if (total != size || !hex.toString().equals(sha256Hex)) throw new IOException("Public source checksum differs");
        // The entry is closed only after both checks pass.
        zip.closeEntry();
    }
}
