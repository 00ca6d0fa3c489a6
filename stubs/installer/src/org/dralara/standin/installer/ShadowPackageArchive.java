// Stand-in for the signing part of Android's package parser. Under Robolectric the framework reads
// an archive's manifest (package, version) but returns no archive at all once signing certificates
// are asked for. This shadow of the package manager keeps the framework's reading of the manifest
// and adds the signers of the archive's JAR (v1) signature, verified by java.util.jar: every entry
// outside META-INF must be signed, by the same signers; an unsigned archive or a broken signature
// is refused (null), as the framework refuses it.
// It loads for every test and start run through shadows= in src/test/resources/robolectric.properties.
package org.dralara.standin.installer;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import java.io.File;
import java.io.InputStream;
import java.security.CodeSigner;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowSigningInfo;

@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
public class ShadowPackageArchive extends ShadowApplicationPackageManager {
    private static final int SIGNERS =
            PackageManager.GET_SIGNATURES | PackageManager.GET_SIGNING_CERTIFICATES;

    @Implementation
    @Override
    protected PackageInfo getPackageArchiveInfo(String path, int flags) {
        PackageInfo info = super.getPackageArchiveInfo(path, flags & ~SIGNERS);
        if (info == null || (flags & SIGNERS) == 0) return info;
        // Only the JAR (v1) signature is read, so an archive signed only with APK Signature Scheme
        // v2 or later gives null here, unlike Android, which accepts it.
        Signature[] signers = signers(new File(path));
        if (signers == null) return null;
        // Both fields are set whichever signing flag was asked, unlike Android, which sets
        // signatures only for GET_SIGNATURES and signingInfo only for GET_SIGNING_CERTIFICATES.
        info.signatures = signers;
        SigningInfo signing = new SigningInfo();
        ((ShadowSigningInfo) Shadow.extract(signing)).setSignatures(signers);
        info.signingInfo = signing;
        return info;
    }

    /** The certificates of the JAR signers; null when unsigned or when a signature fails. */
    static Signature[] signers(File archive) {
        try (JarFile jar = new JarFile(archive, true)) {
            CodeSigner[] common = null;
            byte[] buffer = new byte[65_536];
            for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements(); ) {
                JarEntry entry = entries.nextElement();
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) continue;
                try (InputStream in = jar.getInputStream(entry)) {
                    while (in.read(buffer) != -1) { }
                }
                CodeSigner[] signers = entry.getCodeSigners();
                if (signers == null || common != null && !Arrays.equals(common, signers)) return null;
                common = signers;
            }
            if (common == null) return null;
            Signature[] result = new Signature[common.length];
            for (int index = 0; index < common.length; index++)
                result[index] = new Signature(
                        common[index].getSignerCertPath().getCertificates().get(0).getEncoded());
            return result;
        } catch (Exception broken) {
            return null;
        }
    }
}
