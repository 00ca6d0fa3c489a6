// SKELETON: signatures only; behaviour follows in wave 2.
package org.dralara.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;

/** The full-screen required-update dialog: the loading view, a re-download button and two actions. */
final class LoadingUpdateDialog extends AlertDialog {
    Button fresh;
    View controls;

    LoadingUpdateDialog(Activity owner, AccessLoadingView view) {
        super(owner);
    }
}
