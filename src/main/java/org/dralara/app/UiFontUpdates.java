/*
 * Keeps per-source font size overrides as patches stored through UiTextUpdates under a prefixed
 * key, then reads, validates and applies them to TextViews. size looks up the patch and parses it,
 * falling back to 0 (the default) when the patch is absent or invalid. apply uses the binding's
 * fontApplied flag so the base size and uniform autosizing are restored only after an override had
 * been set.
 */
package org.dralara.app;

import android.content.Context;
import android.util.TypedValue;
import android.widget.TextView;

import java.io.IOException;

/** Separate versioned control for per-body-source font size. */
final class UiFontUpdates {
    static final int MIN = 8, MAX = 40;
    static final String PREFIX = "@ui-font-v1:";

    static String source(String sourceKey) {
        return PREFIX + UiTextUpdates.key(sourceKey);
    }

    static boolean control(String source) {
        return source != null && source.startsWith(PREFIX);
    }

    /** 8..40 is an explicit size; zero means "use the approved default". */
    static int parse(String value) throws IOException {
        // The pattern admits "0" or one or two digits without a leading zero, so "08" and "100"
        // fail here, while "5" passes and is then rejected by the range check.
        if (value == null || !value.matches("0|[1-9][0-9]?")) {
            throw new IOException("اندازهٔ فونت معتبر نیست.");
        }
        int size = Integer.parseInt(value);
        if (size != 0 && (size < MIN || size > MAX)) {
            throw new IOException("اندازهٔ فونت باید بین ۸ و ۴۰ باشد.");
        }
        return size;
    }

    static int size(Context context, String sourceKey) {
        UiTextUpdates.Patch patch = UiTextUpdates.current(context).get(
                UiTextUpdates.key(source(sourceKey)));
        if (patch == null) return 0;
        try {
            return parse(patch.value);
        } catch (Exception ignored) {
            return 0;
        }
    }

    static long revision(Context context, String sourceKey) {
        return UiTextUpdates.revision(context, source(sourceKey));
    }

    static float effective(Context context, String sourceKey, float defaultSp) {
        int size = size(context, sourceKey);
        return size == 0 ? defaultSp : size;
    }

    static void apply(TextView view, UiTextWindows.Binding binding) {
        int size = size(view.getContext(), binding.source);
        // When ReadyCountFit handles the view, only record whether an override is now in
        // effect, so a later zero restores the base size.
        if (ReadyCountFit.apply(view, binding.source, size)) {
            binding.fontApplied = size != 0;
            return;
        }
        if (size == 0) {
            if (binding.fontApplied) {
                view.setTextSize(TypedValue.COMPLEX_UNIT_SP, binding.baseSp);
                if (binding.autoType == TextView.AUTO_SIZE_TEXT_TYPE_UNIFORM) {
                    view.setAutoSizeTextTypeUniformWithConfiguration(binding.autoMin,
                            binding.autoMax, binding.autoStep, TypedValue.COMPLEX_UNIT_PX);
                }
                binding.fontApplied = false;
            }
            return;
        }
        // Autosizing is switched off first, since it would otherwise keep resizing the text and
        // override the fixed size.
        if (view.getAutoSizeTextType() != TextView.AUTO_SIZE_TEXT_TYPE_NONE) {
            view.setAutoSizeTextTypeWithDefaults(TextView.AUTO_SIZE_TEXT_TYPE_NONE);
        }
        // The comparison is in pixels: size 16 at a scaledDensity of 2 gives 32px, and setTextSize
        // is skipped when the current size is within 0.1px of that.
        float target = size * view.getResources().getDisplayMetrics().scaledDensity;
        if (Math.abs(view.getTextSize() - target) > 0.1f) {
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        }
        binding.fontApplied = true;
    }
}
