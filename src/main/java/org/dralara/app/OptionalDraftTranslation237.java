// SKELETON: signatures only; behaviour follows in wave 2.
package org.dralara.app;

import android.app.Activity;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.function.BooleanSupplier;

/** An optional draft-translation helper shown above an Arabic text field before publishing. */
final class OptionalDraftTranslation237 extends LinearLayout {
    OptionalDraftTranslation237(Activity activity, EditText input, BooleanSupplier available,
                                String source, int maxChars) {
        super(activity);
    }

    boolean readyToPublish() {
        return false;
    }

    void setEditorEnabled(boolean enabled) {
    }

    void close() {
    }
}
