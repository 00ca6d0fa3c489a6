/*
 * Gives other code the shared preferences that hold enrollment state and the landing origin taken
 * from string resources. Both are read afresh on every call and nothing is cached here.
 */
package org.dralara.app;

import android.content.Context;
import android.content.SharedPreferences;

/** This device's enrollment state and the default public landing origin. */
final class EnrollmentClient {
    private EnrollmentClient() {
    }

    /** Enrollment preferences; "profile" holds the enrolled campaign profile. */
    static SharedPreferences state(Context context) {
        return context.getSharedPreferences("enrollment", Context.MODE_PRIVATE);
    }

    /** The default landing origin (campaign_landing_origin), of the form https://host.example/. */
    static String landingOrigin(Context context) {
        return context.getString(R.string.campaign_landing_origin);
    }
}
