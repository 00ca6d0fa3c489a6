// SKELETON: signatures only; behaviour follows in wave 2.
package org.dralara.app;

import android.content.Context;
import java.io.File;
import org.json.JSONObject;

/** Keeps the public rescue host kit ZIP and its descriptor stored on the device. */
final class HostKitStore {
    private HostKitStore() {
    }

    /** Starts preparing the kit in the background; never blocks or throws. */
    static void warm(Context context) {
    }

    /** Makes sure the kit is stored locally and returns it. */
    static File ensure(Context context) throws Exception {
        return null;
    }

    /** The kit descriptor, with long "bytes" and hex "sha256". */
    static JSONObject descriptor(Context context) throws Exception {
        return null;
    }
}
