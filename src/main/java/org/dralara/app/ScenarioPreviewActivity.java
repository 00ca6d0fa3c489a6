/*
 * Receives a JSON scenario snapshot in the "studioScenario" extra, checks that it is present and
 * within the size limit, and decodes it into a ScenarioState. The state is then re-encoded and
 * forwarded to MainActivity. The activity finishes after every attempt, and any failure is shown
 * as a long toast.
 */
package org.dralara.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Reconstructs the scenario-owned UI state before showing the main screen.
 */
public final class ScenarioPreviewActivity extends Activity {
    private static final int MAX_SNAPSHOT_BYTES = 64 * 1024;
    static final String PREVIEW_PREFS = "studio-main-preview";

    static ScenarioState decodeSnapshot(String raw) throws Exception {
        if (raw == null || raw.isEmpty()) {
            throw new IllegalArgumentException("اطلاعات نمونه ارسال نشده است.");
        }
        // The character count is checked first because it is cheap. The UTF-8 check catches
        // multi-byte text: 40,000 Persian letters pass the length test but encode to about 80,000
        // bytes, so they are rejected.
        if (raw.length() > MAX_SNAPSHOT_BYTES
                || raw.getBytes(StandardCharsets.UTF_8).length > MAX_SNAPSHOT_BYTES) {
            throw new IllegalArgumentException("اندازهٔ نمونه بیش از حد مجاز است.");
        }
        // Malformed JSON makes the JSONObject constructor throw; route catches that and shows the
        // message in a toast.
        return ScenarioState.decode(new JSONObject(raw));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        route(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Updates the stored intent so that later getIntent calls return the newest snapshot.
        setIntent(intent);
        route(intent);
    }

    private void route(Intent intent) {
        try {
            ScenarioState state = decodeSnapshot(
                    intent == null ? null : intent.getStringExtra("studioScenario"));
            // Only what ScenarioState re-encodes reaches MainActivity. CLEAR_TOP together with
            // SINGLE_TOP reuses an existing MainActivity, which then receives the extra through
            // onNewIntent.
            startActivity(new Intent(this, MainActivity.class)
                    .putExtra("studioScenario", state.encode().toString())
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        } catch (Exception exception) {
            Toast.makeText(this,
                    "پیش‌نمایش اعمال نشد: " + exception.getMessage(), Toast.LENGTH_LONG).show();
        } finally {
            // Runs in finally, so this trampoline closes on success and on failure alike.
            finish();
        }
    }
}
