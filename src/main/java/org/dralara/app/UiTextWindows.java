/*
 * Keeps on-screen text in step with resolved and formatted source strings, and lets a touch pick a
 * text for editing. Weak maps keyed by view or window, whose entries go away with their keys, hold
 * per-view templates, live-font markers and Binding records. bind creates or refreshes a Binding,
 * and apply walks a view tree and rewrites text or hints and fonts from it. attach hooks a window
 * so that apply runs before each draw and after two app broadcasts, and it routes touches to a
 * TextLaboratory that uses target to find what was touched. Views under a SKIP tag are left alone.
 */
package org.dralara.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Build;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

final class UiTextWindows {
    /**
     * Sentinel tag compared by identity: a view carrying it, and every view below it, is skipped
     * by bind, apply and target, while controlAreaAt reports it as a control area.
     */
    static final Object SKIP = new Object();
    private static final WeakHashMap<TextView, Template> templates = new WeakHashMap<>();
    private static final WeakHashMap<TextView, String> liveFonts = new WeakHashMap<>();
    private static final WeakHashMap<TextView, Binding> bindings = new WeakHashMap<>();
    private static final WeakHashMap<Window, Boolean> installed = new WeakHashMap<>();

    /**
     * Marks the view as font-only: its template is dropped and font becomes the source that bind
     * records, so apply updates the font but never rewrites the text.
     */
    static void liveFont(TextView view, String font) {
        templates.remove(view);
        liveFonts.put(view, font);
    }

    static boolean fontOnly(View view) {
        return view instanceof TextView && liveFonts.containsKey((TextView) view);
    }
    /**
     * Sets literal text and drops any template, so values() returns an empty map afterwards; a
     * live-font mark is kept.
     */
    static void plain(TextView view, String text) {
        templates.remove(view);
        view.setText(text);
    }
    /**
     * Stores the source with its values and shows the formatted result at once instead of waiting
     * for the next apply; the live-font mark is removed, so apply will rewrite this text again.
     */
    static void template(TextView view, String source, String... values) {
        liveFonts.remove(view);
        templates.put(view, new Template(source, UiTextTemplates.values(values)));
        view.setText(UiTextTemplates.format(UiTextUpdates.resolve(view.getContext(), source),
                templates.get(view).values));
    }
    static Map<String, String> values(View view) {
        Template template = view instanceof TextView
                ? templates.get((TextView) view) : null;
        return template == null ? Collections.emptyMap() : template.values;
    }
    /**
     * Walks from the view up through its View parents and returns true as soon as the view or one
     * of its ancestors carries SKIP.
     */
    static boolean ignored(View view) {
        for (View current = view; current != null; current =
                current.getParent() instanceof View ? (View) current.getParent() : null) {
            if (current.getTag() == SKIP) return true;
        }
        return false;
    }

    /**
     * Font size in sp before any change: the binding's snapshot if the view can be bound,
     * otherwise its current size, or 16 for views that are not TextViews. Example: 42 px at a
     * scaled density of 2.625 gives 16 sp.
     */
    static float originalFont(View view) {
        if (!(view instanceof TextView)) return 16f;
        TextView text = (TextView) view;
        Binding binding = bind(text);
        return binding == null
                ? text.getTextSize() / text.getResources().getDisplayMetrics().scaledDensity
                : binding.baseSp;
    }
    /**
     * Returns the view's Binding and creates it on first sight; returns null for skipped, fully
     * transparent or password views, or when a new binding would have an empty source.
     */
    static Binding bind(TextView text) {
        if (ignored(text) || text.getAlpha() == 0f) return null;
        // Only a non-password EditText is handled through its hint; any other TextView is handled
        // through its text.
        boolean hint = text instanceof EditText
                && (text.getInputType() & InputType.TYPE_MASK_VARIATION)
                != InputType.TYPE_TEXT_VARIATION_PASSWORD;
        // Password fields are never bound.
        if (!hint && text instanceof EditText) return null;
        CharSequence current = hint ? text.getHint() : text.getText();
        Template template = templates.get(text);
        String source = liveFonts.get(text);
        // The source is chosen in order: a live-font string, then the template source, then the
        // text currently shown (empty when null).
        if (source == null) source = template == null
                ? (current == null ? "" : current.toString()) : template.source;
        Binding binding = bindings.get(text);
        if (binding != null && binding.hint == hint) {
            // Text that equals neither the last applied value nor the stored source was set from
            // elsewhere, so it becomes the new source and applied is cleared. Example: if source A
            // was rendered as B, reading B back keeps A, but a later setText("C") makes C the
            // source.
            if (!source.equals(binding.applied) && !source.equals(binding.source)) {
                binding.source = source;
                binding.applied = null;
            }
        } else {
            // A first binding, or one for a view whose hint mode changed, is created only for a
            // non-empty source and snapshots the view's font settings at that moment.
            if (source.isEmpty()) return null;
            binding = new Binding(source, hint, text);
            bindings.put(text, binding);
        }
        return binding;
    }
    /**
     * Rewrites the text or hint of every bound TextView in the tree, then its font, and recurses
     * into children; a skipped view stops the walk for its whole subtree.
     */
    static void apply(View view) {
        if (ignored(view)) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            Binding binding = bind(text);
            if (binding != null && !binding.source.isEmpty()) {
                if (!fontOnly(view)) {
                    String resolved = UiTextUpdates.resolve(view.getContext(),
                            binding.source);
                    String value = UiTextTemplates.format(resolved, values(view));
                    CharSequence current = binding.hint ? text.getHint() : text.getText();
                    // This pass runs before every draw, so setText or setHint is called only when
                    // the shown value differs.
                    if (current == null || !value.contentEquals(current)) {
                        if (binding.hint) text.setHint(value);
                        else text.setText(value);
                    }
                    // Recorded even when nothing changed, so bind can tell this output apart from
                    // text set elsewhere.
                    binding.applied = value;
                }
                UiFontUpdates.apply(text, binding);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) apply(group.getChildAt(i));
        }
    }
    /**
     * Unwraps ContextWrapper layers until an Activity is found; stops when a wrapper returns
     * itself as its base, and returns null if no Activity is reached.
     */
    static Activity activity(Context context) {
        Context current = context;
        while (current instanceof ContextWrapper) {
            if (current instanceof Activity) return (Activity) current;
            Context next = ((ContextWrapper) current).getBaseContext();
            if (next == current) break;
            current = next;
        }
        return current instanceof Activity ? (Activity) current : null;
    }

    /**
     * Installs once per window and ignores later calls: a broadcast receiver, a pre-draw pass and
     * a callback proxy that can intercept touches.
     */
    static void attach(Activity activity, Window window) {
        if (window == null || installed.containsKey(window)) return;
        installed.put(window, true);
        View decor = window.getDecorView();
        View.OnAttachStateChangeListener attach = new View.OnAttachStateChangeListener() {
            final BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override public void onReceive(Context context, Intent intent) {
                    // Posted to the decor view so the pass runs on its UI thread, followed by a
                    // redraw.
                    decor.post(() -> { apply(decor); decor.invalidate(); });
                }
            };
            boolean registered;
            @Override public void onViewAttachedToWindow(View view) {
                // The flag keeps the same receiver from being registered twice.
                if (registered) return;
                IntentFilter filter = new IntentFilter(
                        "org.dralara.app.CHARITY_ANNOUNCEMENTS_CHANGED");
                filter.addAction("org.dralara.app.PEER_LEDGER_CHANGED");
                // From API 33 the receiver is registered as not exported, so broadcasts from other
                // apps are not delivered to it.
                if (Build.VERSION.SDK_INT >= 33) {
                    activity.registerReceiver(receiver, filter,
                            Context.RECEIVER_NOT_EXPORTED);
                } else {
                    activity.registerReceiver(receiver, filter);
                }
                registered = true;
            }
            @Override public void onViewDetachedFromWindow(View view) {
                if (registered) {
                    // Unregistered on detach so the activity keeps no receiver after its decor
                    // leaves the window; a later attach registers it again.
                    activity.unregisterReceiver(receiver);
                    registered = false;
                }
            }
        };
        decor.addOnAttachStateChangeListener(attach);
        // The listener fires only on later attaches, so a decor that is already attached is
        // registered here.
        if (decor.isAttachedToWindow()) attach.onViewAttachedToWindow(decor);
        // Returning true lets each draw go ahead after the pass.
        ViewTreeObserver.OnPreDrawListener draw = () -> { apply(decor); return true; };
        decor.getViewTreeObserver().addOnPreDrawListener(draw);
        Window.Callback callback = window.getCallback();
        // Every Window.Callback method is forwarded to the previous callback; only
        // dispatchTouchEvent may be intercepted.
        window.setCallback((Window.Callback) Proxy.newProxyInstance(
                Window.Callback.class.getClassLoader(), new Class<?>[]
                        {Window.Callback.class}, (proxy, method, args) -> {
            // Exceptions thrown by the forwarded method are unwrapped from
            // InvocationTargetException and rethrown unchanged.
            try {
                if (method.getName().equals("dispatchTouchEvent")
                        && args != null && args[0] instanceof MotionEvent) {
                    // MainActivity supplies its own lab, other activities use
                    // TextLaboratory.current(), and with no lab the touch passes through.
                    TextLaboratory lab = activity instanceof MainActivity
                            ? ((MainActivity) activity).textLab : TextLaboratory.current();
                    if (lab == null) return method.invoke(callback, args);
                    MotionEvent event = (MotionEvent) args[0];
                    TextLaboratory.Target target = lab.touch(event, decor);
                    if (target != null) {
                        // The original callback gets a cancelled copy so views already tracking
                        // the gesture reset; the copy is then recycled, and the event is consumed
                        // while the lab edits the target.
                        MotionEvent cancel = MotionEvent.obtain(event);
                        cancel.setAction(MotionEvent.ACTION_CANCEL);
                        try { method.invoke(callback, cancel); } finally { cancel.recycle(); }
                        lab.edit(target);
                        return true;
                    }
                }
                return method.invoke(callback, args);
            } catch (InvocationTargetException error) { throw error.getCause(); }
        }));
    }
    /**
     * True when the point lies inside a visible view tagged SKIP or inside such a descendant;
     * children are tried last to first, and coordinates are truncated to whole pixels.
     */
    static boolean controlAreaAt(View view, float x, float y) {
        if (view.getVisibility() != View.VISIBLE) return false;
        Rect bounds = new Rect();
        if (!view.getGlobalVisibleRect(bounds) || !bounds.contains((int) x, (int) y)) {
            return false;
        }
        if (view.getTag() == SKIP) return true;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                if (controlAreaAt(group.getChildAt(i), x, y)) return true;
            }
        }
        return false;
    }

    /**
     * Finds the editable text under a screen point: the deepest match wins, children are tried
     * last to first so the topmost drawn child comes first, and a skipped or invisible view yields
     * null for its subtree.
     */
    static TextLaboratory.Target target(View root, float x, float y) {
        if (root.getVisibility() != View.VISIBLE || ignored(root)) return null;
        Rect bounds = new Rect();
        if (!root.getGlobalVisibleRect(bounds) || !bounds.contains((int) x, (int) y)) {
            return null;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                TextLaboratory.Target child = target(group.getChildAt(i), x, y);
                if (child != null) return child;
            }
        }
        if (root instanceof TextView) {
            Binding binding = bind((TextView) root);
            // Bound text longer than 6000 characters is not offered; the view then falls through
            // to the drawn-label hit test.
            if (binding != null && !binding.source.isEmpty() && binding.source.length() <= 6000) {
                return new TextLaboratory.Target(root, binding.source);
            }
        }
        int[] origin = new int[2];
        root.getLocationOnScreen(origin);
        // Drawn labels are hit-tested in the view's own coordinates, found by subtracting the
        // view's screen position.
        TextLabDrawing.Label drawn = TextLabDrawing.hit(root, x - origin[0], y - origin[1]);
        return drawn == null ? null
                : new TextLaboratory.Target(root, drawn.original, drawn.fontSp, drawn.values);
    }

    /**
     * Per-view record: source is the unresolved text, applied is the last value written by apply,
     * and the final fields snapshot the font size in sp and the auto-size settings at creation.
     */
    static final class Binding {
        final float baseSp;
        final int autoType, autoMin, autoMax, autoStep;
        final boolean hint;
        String source;
        String applied;
        boolean fontApplied;
        Binding(String source, boolean hint, TextView view) {
            this.source = source;
            this.hint = hint;
            baseSp = view.getTextSize() / view.getResources().getDisplayMetrics().scaledDensity;
            autoType = view.getAutoSizeTextType();
            autoMin = view.getAutoSizeMinTextSize();
            autoMax = view.getAutoSizeMaxTextSize();
            autoStep = view.getAutoSizeStepGranularity();
        }
    }
    /**
     * Source string and its placeholder values as stored by template; values() reads the map.
     */
    static final class Template {
        final String source;
        final Map<String, String> values;
        Template(String source, Map<String, String> values) {
            this.source = source;
            this.values = values;
        }
    }
}
