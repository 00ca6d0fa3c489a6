// SKELETON: signatures only; behaviour follows in wave 2.
package org.dralara.app;

import android.content.Context;
import java.io.File;
import org.json.JSONObject;

/** Gathers the verified Persian and Arabic installer APKs for the portable host package. */
final class PortableEditionPair235 {
    private PortableEditionPair235() {
    }

    /** Collects the installers; throws when they are not ready. */
    static Bundle gather(Context context) throws Exception {
        return null;
    }

    /** Throws when the installer does not match the kit described by kitDescriptor. */
    static void requireKit(Pair installer, JSONObject kitDescriptor, String trustedKey)
            throws Exception {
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
