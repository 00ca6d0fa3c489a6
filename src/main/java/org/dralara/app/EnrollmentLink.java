// SKELETON: signatures only; behaviour follows in wave 2.
package org.dralara.app;

import android.content.Context;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import org.json.JSONObject;

/** Verifies signed enrollment envelopes and grants against the app's trusted authority key. */
final class EnrollmentLink {
    private EnrollmentLink() {
    }

    /** Returns the pinned authority key that signed documents must carry. */
    static String trustedKey(Context context) throws Exception {
        return "";
    }

    /** Checks the envelope's signature against the trusted key and returns the parsed body. */
    static JSONObject verify(JSONObject envelope, String trustedKey) throws Exception {
        return null;
    }

    /** Verifies a grant envelope and its validity at now; returns the grant body. */
    static JSONObject validateGrant(JSONObject envelope, String trustedKey, long now)
            throws Exception {
        return null;
    }

    /** Throws unless the object's key set equals names exactly. */
    static void fields(JSONObject object, String... names) throws Exception {
        CharityAnnouncements.fields(object, names);
    }

    /** True when value has the shape of a campaign profile UUID. */
    static boolean uuid(String value) {
        return false;
    }
}
