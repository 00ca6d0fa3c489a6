/*
 * Places a helper under an Arabic EditText that owns a Persian draft box, an insert button and a
 * status line. insert copies the draft into the Arabic field and remembers it in inserted. A
 * watcher on that field clears inserted as soon as the field's text differs, and readyToPublish
 * refuses while inserted is still set. The owner should call readyToPublish before publishing and
 * close when done, which detaches the watcher from the shared field.
 */
package org.dralara.app;

import android.app.Activity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

/**
 * An optional draft-translation helper shown with an Arabic text field. Its own box holds the
 * Persian wording to translate, the source text when there is one, and can put it into the Arabic
 * field as a draft to translate over. A draft that is still in the field untouched is not
 * publishable, so Persian wording is never published as the Arabic text by mistake.
 */
final class OptionalDraftTranslation extends LinearLayout {
    private final EditText input;
    private final BooleanSupplier available;
    private final EditText draft;
    private final Button insert;
    private final TextView status;
    private final TextWatcher watcher;
    // The draft last put into the field, or null once the field no longer holds it.
    private String inserted;
    private boolean closed;

    OptionalDraftTranslation(Activity activity, EditText input, BooleanSupplier available,
                                String source, int maxChars) {
        super(activity);
        this.input = input;
        this.available = available;
        setOrientation(VERTICAL);
        setLayoutDirection(LAYOUT_DIRECTION_RTL);
        draft = new EditText(activity);
        // With saving off, the framework does not restore the draft, so it always starts from
        // source.
        draft.setSaveEnabled(false);
        draft.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        draft.setMaxLines(4);
        // The draft is limited to maxChars characters by a length filter.
        draft.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxChars)});
        draft.setHint("پیش‌نویس فارسی برای ترجمه (اختیاری)");
        // A control source (@…, such as a PDF field) is no Persian text to start the draft from.
        draft.setText(source.startsWith("@") ? "" : source);
        draft.setTextDirection(View.TEXT_DIRECTION_RTL);
        addView(draft, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        insert = new Button(activity);
        insert.setAllCaps(false);
        insert.setText("گذاشتن پیش‌نویس در متن عربی");
        insert.setOnClickListener(view -> insert());
        addView(insert, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        status = new TextView(activity);
        status.setTextSize(12);
        status.setGravity(Gravity.CENTER);
        status.setTextDirection(View.TEXT_DIRECTION_RTL);
        addView(status, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        watcher = new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence text, int start, int before, int count) { }
            @Override public void afterTextChanged(Editable text) {
                // contentEquals compares the field's current characters with the inserted string.
                // Any edit, even a single letter, clears the mark and the status line.
                if (inserted != null && !inserted.contentEquals(text)) {
                    inserted = null;
                    status.setText("");
                }
            }
        };
        // The watcher stays on the caller's field until close removes it.
        input.addTextChangedListener(watcher);
    }

    private void insert() {
        String value = draft.getText().toString();
        // Nothing is inserted after close, while the host reports unavailable, or when the draft
        // is blank or only whitespace.
        if (closed || !available.getAsBoolean() || value.trim().isEmpty()) return;
        // inserted is set before setText, so when the watcher runs for this change it finds the
        // field equal to inserted and keeps the mark.
        inserted = value;
        input.setText(value);
        status.setText("پیش‌نویس در متن عربی گذاشته شد؛ آن را به عربی برگردانید.");
    }

    /** False while the Arabic field still holds the inserted draft as it was put there. */
    boolean readyToPublish() {
        // Publishing is allowed when no draft was inserted or the inserted one has since been
        // edited. Editing it and then typing it back exactly still allows publishing, because
        // inserted was already cleared.
        if (inserted == null) return true;
        status.setText("متن عربی هنوز همان پیش‌نویس فارسی است؛ پیش از ثبت آن را ترجمه کنید.");
        return false;
    }

    void setEditorEnabled(boolean enabled) {
        // After close the controls stay disabled, whatever enabled says.
        draft.setEnabled(enabled && !closed);
        insert.setEnabled(enabled && !closed);
    }

    void close() {
        closed = true;
        // Removing the watcher stops later edits to the caller's field from reaching this helper
        // after close.
        input.removeTextChangedListener(watcher);
        setEditorEnabled(false);
    }
}
