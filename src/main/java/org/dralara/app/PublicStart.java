package org.dralara.app;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

final class PublicStart {
    static final String PREFS = "public-install-start";

    // Prefix of the clipboard command that carries a start link.
    static final String PREFIX = "UNIONCHAIN-INSTALL-START:v1\n";

    /**
     * Only these two strings pass; null is rejected.
     */
    static boolean valid(String role) {
        return "citizen".equals(role) || "developer".equals(role);
    }

    static String role(String uri) {
        try {
            Uri u = Uri.parse(uri);
            if (!"dralara".equals(u.getScheme()) ||
                    !"start".equals(u.getHost()) ||
                    (u.getPath() != null && !u.getPath().isEmpty()) ||
                    u.getFragment() != null || u.getPort() != -1 ||
                    u.getUserInfo() != null ||
                    u.getQueryParameterNames().size() != 1 ||
                    u.getQueryParameters("role").size() != 1) return "";
            String role = u.getQueryParameter("role");
            return valid(role) ? role : "";
        } catch (Exception e) { return ""; }
    }

    static String link(String base, String role) throws Exception {
        if (!valid(role)) throw new IllegalArgumentException("Invalid paper role");
        return RescueBridge.endpoint(base) + "#start=" + role;
    }

    static boolean stage(Context context, String uri) {
        String role = role(uri);
        // commit writes synchronously and returns false on failure, so stage reports true only
        // once the role is stored.
        return !role.isEmpty() && context.getSharedPreferences(PREFS, 0)
                .edit().putString("pending", role).commit();
    }

    static String extract(CharSequence text) {
        // Text longer than 200 characters is rejected before any parsing. The rest must follow the
        // prefix, including its newline, and must itself be a valid start link.
        if (text == null || text.length() > 200) return "";
        String s = text.toString();
        return s.startsWith(PREFIX) &&
                !role(s.substring(PREFIX.length())).isEmpty()
                ? s.substring(PREFIX.length()) : "";
    }

    static boolean capture(Activity activity) {
        if (!activity.hasWindowFocus()) return false;
        try {
            ClipboardManager manager = (ClipboardManager) activity
                    .getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = manager == null ? null : manager.getPrimaryClip();
            if (clip == null || clip.getItemCount() != 1) return false;
            String uri = extract(clip.getItemAt(0).getText());
            if (uri.isEmpty() || !stage(activity, uri)) return false;
            // The clipboard is cleared only after staging succeeds, so the same command is not
            // captured twice. Older APIs overwrite it with empty text.
            if (Build.VERSION.SDK_INT >= 28) manager.clearPrimaryClip();
            else manager.setPrimaryClip(ClipData.newPlainText("", ""));
            return true;
        } catch (Exception e) { return false; }
    }

    static String take(Context context) {
        android.content.SharedPreferences prefs = context
                .getSharedPreferences(PREFS, 0);
        String role = prefs.getString("pending", "");
        // Returned only if valid and the removal commits, which makes the role single-use.
        return valid(role) && prefs.edit().remove("pending").commit() ? role : "";
    }

    static Intent destination(Context context, String role) {
        // developer opens the rescue help screen; citizen yields null.
        return "developer".equals(role)
                ? new Intent(context, DownloadHelpActivity.class)
                        .putExtra("kind", "rescue")
                : null;
    }
}
