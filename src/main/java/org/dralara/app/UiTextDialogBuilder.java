/*
 * Builds community-themed alert dialogs and hooks each created window into UiTextWindows for the
 * main activity.
 */
package org.dralara.app;

import android.app.AlertDialog;

/**
 * A community dialog builder for the main screen whose window is attached to UiTextWindows, so
 * its texts take the published replacements and the text laboratory can pick them.
 */
final class UiTextDialogBuilder extends CommunityTheme.Builder {
    private final MainActivity owner;

    UiTextDialogBuilder(MainActivity owner) {
        super(owner);
        this.owner = owner;
    }

    @Override public AlertDialog create() {
        AlertDialog dialog = super.create();
        // Attached right after super.create, when the window exists, and before the caller shows
        // the dialog.
        UiTextWindows.attach(owner, dialog.getWindow());
        return dialog;
    }
}
