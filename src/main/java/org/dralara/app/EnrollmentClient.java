// SKELETON: signatures only; behaviour follows in wave 2.
package org.dralara.app;

import android.content.Context;
import android.content.SharedPreferences;

/** This device's enrollment state and the default public landing origin. */
final class EnrollmentClient {
    private EnrollmentClient() {
    }

    /** Enrollment preferences; "profile" holds the enrolled campaign profile. */
    static SharedPreferences state(Context context) {
        return null;
    }

    /** The default landing origin, of the form https://host.example/. */
    static String landingOrigin(Context context) {
        return "";
    }
}
