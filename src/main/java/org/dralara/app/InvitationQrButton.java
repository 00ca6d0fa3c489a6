// SKELETON: signatures only; behaviour follows in wave 2.
package org.dralara.app;

import android.content.Context;
import android.view.View;

/** The animated QR emblem that starts a one-person invitation. */
final class InvitationQrButton extends View {
    InvitationQrButton(Context context, boolean canInvite) {
        super(context);
    }

    void setMotionEnabled(boolean enabled) {
    }
}
