// SKELETON: signatures only; behaviour follows in wave 2.
package org.dralara.app;

import android.app.AlertDialog;

/** An AlertDialog builder for the main screen whose texts go through the UI-text substitution. */
final class UiTextDialogBuilder extends AlertDialog.Builder {
    UiTextDialogBuilder(MainActivity owner) {
        super(owner);
    }
}
