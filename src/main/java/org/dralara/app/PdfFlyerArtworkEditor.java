/*
 * Runs a dialog in which a live lab session imports front and back A5 flyer artwork, previews a
 * rendered duplex draft and publishes a signed manifest of the chosen faces. `open` builds the
 * views and calls `load`, which asks relay candidates for the latest approved artwork and seeds
 * any face the user has not edited. `choose` launches the document picker, `handle` sends the
 * picked file to `receive`, and `receive` imports it off the UI thread. `preview` renders a draft
 * PDF to bitmaps, and confirming the review stores a fingerprint of the exact face bytes.
 * `publish` is allowed only while that fingerprint still matches, consent is checked and the base
 * is current. All background work goes through `execute` on one worker thread, gated by `busy`,
 * and `close` cancels it and drops the shared state.
 */
package org.dralara.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Consumer;

// Dialog for importing, previewing and publishing the front and back artwork
// of the A5 invitation flyer.
final class PdfFlyerArtworkEditor {
    /**
     * `handle` claims activity results carrying either of these request codes; `choose` starts the
     * file picker with `REQUEST`.
     */
    static final int REQUEST = 23017;
    static final int REQUEST_GUIDE = 23018;

    private static final int NAVY = 0xFF102536;
    private static final int SURFACE = 0xFF192F43;
    private static final int INK = 0xFF17372F;
    private static final int MINT = 0xFFC6F0DE;
    private static final int BLUE = 0xFFB9DFFF;
    private static final int WHITE = 0xFFEAF3F9;
    private static final int MUTED = 0xFFB8CBD9;

    private final TextLaboratory lab;
    private final MainActivity owner;
    /**
     * A single thread runs jobs one at a time in submission order, so a load, import, preview or
     * publish never overlaps another; the daemon flag keeps it from holding the process open, and
     * `close` shuts it down.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "pdf-artwork-editor"); t.setDaemon(true); return t;
    });

    private AlertDialog dialog;
    private AlertDialog review;
    private TextView status;
    private Button frontPick;
    private Button backPick;
    private Button duplex;
    private Button frontReset;
    private Button backReset;
    private Button guideDownload;
    private Button finalPreview;
    private Button publish;
    private CheckBox cropConsent;
    /**
     * Every per-face array is indexed 0 for the front and 1 for the back; a null entry in `faces`
     * means that side uses the program's own text design.
     */
    private final Paper[] papers = new Paper[2];
    private final TextView[] faceStatus = new TextView[2];
    private final byte[][] faces = new byte[2][];
    /**
     * A dirty face was changed by import or reset after the last load or publish; `load` leaves
     * dirty faces untouched, and publishing needs at least one.
     */
    private final boolean[] dirty = new boolean[2];
    // -2: nothing pending, -1: duplex PDF, 0 or 1: a single face.
    private int pendingImport = -2;

    /**
     * These three fields come from the last `load` or successful publish; `publish` sends
     * `baseRevision` as the known revision and refuses when the latest manifest no longer matches
     * `baseId`.
     */
    private long baseRevision;
    private String baseId = "";
    private boolean baseComplete;
    /**
     * The command id is tied to one manifest value, so retrying the publish of unchanged faces
     * reuses the same UUID, and a new value gets a fresh one.
     */
    private String command;
    private String valueForCommand;
    /**
     * Holds a manifest that was signed but whose relay step did not finish, so a retry of the same
     * value skips signing again; importing a file clears it.
     */
    private PdfFlyerArtwork.SignedManifest signedPending;
    private Future<?> future;
    /**
     * Volatile because the worker thread assigns it and `close` reads it on the UI thread to
     * cancel in-flight network work.
     */
    private volatile BoundedHttps.CancelToken network;
    /**
     * Fingerprint of the faces the user confirmed in the review dialog; empty means no confirmed
     * review, and `invalidateDraft` resets it.
     */
    private String reviewed = "";
    /**
     * Touched only on the UI thread: `execute` sets it and its UI-thread callbacks clear it, so
     * controls stay disabled while a job runs.
     */
    private boolean busy;
    private boolean closed;

    PdfFlyerArtworkEditor(TextLaboratory lab) {
        this.lab = lab;
        this.owner = lab.owner;
    }

    /**
     * Every entry point checks this: the editor is live only while it is not closed, the lab is
     * active, the activity still points at this lab and the activity itself is alive.
     */
    private boolean alive() {
        return !closed && lab.active() && owner.textLab == lab && SavedExportActions.alive(owner);
    }

    /**
     * Converts dp to pixels and rounds, for example 10 dp at density 2.75 gives round(27.5) = 28
     * px.
     */
    private int dp(int value) {
        return Math.round(value * owner.getResources().getDisplayMetrics().density);
    }

    private LinearLayout column() {
        LinearLayout view = new LinearLayout(owner);
        view.setOrientation(LinearLayout.VERTICAL);
        view.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        return view;
    }

    private TextView text(String value, int sp, int color) {
        TextView view = new TextView(owner);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setTypeface(AppTypography.font(owner, false));
        view.setTextDirection(View.TEXT_DIRECTION_RTL);
        view.setGravity(Gravity.RIGHT);
        view.setMaxLines(Integer.MAX_VALUE);
        view.setEllipsize(null);
        return view;
    }

    private GradientDrawable frame(int fill, int stroke, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(radius));
        if (stroke != 0) drawable.setStroke(dp(1), stroke);
        return drawable;
    }

    private Button action(String label, Runnable action) {
        Button button = new Button(owner);
        button.setAllCaps(false);
        button.setText(label);
        button.setTextSize(14);
        button.setTextColor(WHITE);
        button.setTypeface(AppTypography.font(owner, true));
        button.setGravity(Gravity.CENTER);
        button.setPadding(dp(10), dp(10), dp(10), dp(10));
        button.setMinimumWidth(0);
        button.setMinWidth(0);
        button.setMinimumHeight(dp(50));
        button.setStateListAnimator(null);
        button.setBackground(frame(0xFF24465F, 0xFF42677F, 14));
        button.setOnClickListener(v -> action.run());
        return button;
    }

    private Button accented(Button button, int fill, int text) {
        button.setBackground(frame(fill, 0, 14));
        button.setTextColor(text);
        return button;
    }

    private TextView heading(String value, int sp, int color) {
        TextView view = text(value, sp, color);
        view.setTypeface(AppTypography.font(owner, true));
        return view;
    }

    /**
     * Full-width, wrap-height parameters with a top margin given in dp, used for stacking rows in
     * vertical columns.
     */
    private LinearLayout.LayoutParams next(int top) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(top);
        return params;
    }

    /**
     * Does nothing if the session is gone; otherwise it builds the whole view tree, shows the
     * dialog and starts a `load` of the current artwork.
     */
    void open() {
        if (!alive()) return;
        LinearLayout root = column();
        root.setTag(UiTextWindows.SKIP);
        root.setPadding(dp(14), dp(12), dp(14), dp(18));
        root.setBackgroundColor(NAVY);
        CommunityTheme.preserveDesign(root);

        LinearLayout intro = column();
        intro.setPadding(dp(14), dp(14), dp(14), dp(14));
        intro.setBackground(frame(SURFACE, 0xFF35556D, 20));
        intro.addView(heading("رو و پشت، یک طرح کامل", 21, MINT), next(0));
        intro.addView(text("قالب را بگیرید، فایل هر طرف را بارگذاری کنید و پیش از انتشار، نتیجهٔ چاپ را ببینید.",
                14, WHITE), next(6));
        root.addView(intro, next(0));

        root.addView(heading("۱ · قالب و اندازهٔ برگه", 16, WHITE), next(18));
        TextView a5 = heading("A5 · ۱۴۸ × ۲۱۰ میلی‌متر", 15, BLUE);
        a5.setTextDirection(View.TEXT_DIRECTION_RTL);
        root.addView(a5, next(6));
        root.addView(text("فضای طراحی داخل قاب: حدود ۱۳۰ × ۱۳۴ میلی‌متر. تاریخ، عنوان و کد نصب را خود برنامه اضافه می‌کند.",
                13, MUTED), next(4));
        guideDownload = accented(action("دریافت قالب خالی A5 · رو و پشت", this::guide), MINT, INK);
        guideDownload.setTag("artwork-guide-download231");
        root.addView(guideDownload, next(10));
        root.addView(text("در Word کاغذ را A5 بگذارید؛ حاشیهٔ چپ و راست ۹، بالا ۲۷ و پایین ۴۹ میلی‌متر. داخل قاب بنویسید و خروجی PDF بگیرید.",
                12, MUTED), next(7));

        root.addView(heading("۲ · فایل رو و پشت را انتخاب کنید", 16, WHITE), next(18));
        // The two face cards stack vertically on screens narrower than 350 dp or when font scale
        // is 1.3 or more, and otherwise sit side by side with equal weight.
        boolean stackFaces = owner.getResources().getConfiguration().screenWidthDp < 350
                || owner.getResources().getConfiguration().fontScale >= 1.3f;
        LinearLayout faces = new LinearLayout(owner);
        faces.setOrientation(stackFaces ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        faces.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        faces.setBaselineAligned(false);
        // `face` is copied into final locals so that each card's pick and reset lambdas capture
        // their own side.
        for (int face = 0; face < 2; face++) {
            LinearLayout card = column();
            card.setPadding(dp(10), dp(12), dp(10), dp(10));
            card.setBackground(frame(SURFACE, 0xFF35556D, 18));
            TextView title = heading(face == 0 ? "روی برگه" : "پشت برگه", 16, WHITE);
            title.setGravity(Gravity.CENTER);
            card.addView(title, next(0));
            faceStatus[face] = text("طرح متنی برنامه", 12, MUTED);
            faceStatus[face].setGravity(Gravity.CENTER);
            card.addView(faceStatus[face], next(4));
            papers[face] = new Paper();
            papers[face].setContentDescription(face == 0
                    ? "پیش‌نمایش روی برگه؛ بخش خاکستری حفاظت‌شده است"
                    : "پیش‌نمایش پشت برگه؛ بخش خاکستری حفاظت‌شده است");
            LinearLayout.LayoutParams paper = new LinearLayout.LayoutParams(dp(100),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            paper.gravity = Gravity.CENTER_HORIZONTAL;
            paper.topMargin = dp(10);
            paper.bottomMargin = dp(10);
            card.addView(papers[face], paper);
            final int chosenFace = face;
            Button pick = accented(action(face == 0 ? "بارگذاری روی برگه" : "بارگذاری پشت برگه",
                    () -> choose(chosenFace)), face == 0 ? BLUE : MINT, INK);
            pick.setTag(face == 0 ? "artwork-front-import231" : "artwork-back-import231");
            if (face == 0) frontPick = pick; else backPick = pick;
            card.addView(pick, next(0));
            TextView hint = text("PDF تک‌صفحه‌ای یا تصویر PNG / JPG", 11, MUTED);
            hint.setGravity(Gravity.CENTER);
            card.addView(hint, next(6));
            final int resetFace = face;
            Button reset = action("بازگشت به طرح برنامه", () -> resetFace(resetFace));
            reset.setTextSize(12);
            if (face == 0) frontReset = reset; else backReset = reset;
            card.addView(reset, next(8));
            LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
                    stackFaces ? ViewGroup.LayoutParams.MATCH_PARENT : 0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, stackFaces ? 0f : 1f);
            // Only the second card gets spacing; in the right-to-left horizontal row it sits left
            // of the first card, so its right margin is the gap between them.
            if (face == 1) {
                if (stackFaces) cardParams.topMargin = dp(10); else cardParams.rightMargin = dp(10);
            }
            faces.addView(card, cardParams);
        }
        root.addView(faces, next(10));
        duplex = action("یا یک PDF دورو بارگذاری کنید", () -> choose(-1));
        duplex.setTag("artwork-duplex-import231");
        root.addView(duplex, next(10));
        root.addView(text("PDF دورو باید دقیقاً دو صفحه داشته باشد: صفحهٔ اول رو و صفحهٔ دوم پشت. محتوای بیرون قاب حذف می‌شود؛ طرف بدون تصویر، طرح متنی برنامه را نگه می‌دارد.", 12, MUTED), next(7));

        root.addView(heading("۳ · نتیجه را ببینید و منتشر کنید", 16, WHITE), next(18));
        cropConsent = new CheckBox(owner);
        cropConsent.setText("می‌دانم فقط نوشته‌های داخل کادر چاپ می‌شوند؛ بالای صفحه و پایین کد، حفاظت‌شده‌اند.");
        cropConsent.setTextColor(WHITE);
        cropConsent.setTextSize(13);
        cropConsent.setTypeface(AppTypography.font(owner, false));
        cropConsent.setButtonTintList(ColorStateList.valueOf(MINT));
        // Toggling consent recomputes which buttons are enabled, because preview and publish both
        // depend on it.
        cropConsent.setOnCheckedChangeListener((v, checked) -> controls());
        root.addView(cropConsent, next(7));
        finalPreview = action("پیش‌نمایش نهایی با تاریخ و کد تازه", this::preview);
        root.addView(finalPreview, next(8));
        publish = accented(action("انتشار سراسری طرح بررسی‌شده", this::publish), MINT, INK);
        root.addView(publish, next(8));

        status = text("در حال بررسی طرح فعلی…", 13, BLUE);
        status.setPadding(dp(12), dp(10), dp(12), dp(10));
        status.setBackground(frame(SURFACE, 0, 13));
        root.addView(status, next(12));

        ScrollView scroll = new ScrollView(owner);
        scroll.setTag(UiTextWindows.SKIP);
        scroll.setFillViewport(true);
        scroll.addView(root);
        // The neutral button is given a null listener here; its real listener is attached after
        // `show`, because only then does the button exist. Setting it directly on the button also
        // keeps a tap from dismissing the dialog.
        dialog = new CommunityTheme.Builder(owner)
                .setTitle("طراحی برگهٔ فراخوان A5")
                .setView(scroll)
                .setNegativeButton("بستن", null)
                .setNeutralButton("بررسی طرح فعلی", null)
                .create();
        // Any dismissal, including the close button or back, tears the editor down through
        // `close`.
        dialog.setOnDismissListener(d -> close());
        dialog.show();
        dialog.getWindow().getDecorView().setTag(UiTextWindows.SKIP);
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(v -> load());
        refreshViews();
        load();
    }

    /**
     * Checkpoint used inside background jobs: it throws when the session has ended or
     * `future.cancel(true)` has interrupted the worker, so the job stops and `execute` reports the
     * message.
     */
    private void active() throws IOException {
        if (!alive() || Thread.currentThread().isInterrupted()) {
            throw new IOException("نشست آزمایشگاه پایان یافته یا کار لغو شده است.");
        }
    }

    private interface Job<T> {
        T run() throws Exception;
    }

    /**
     * Ignores the call while busy or dead. Otherwise it shows the message, disables controls and
     * runs `job` on the worker. Results are handed to `success` on the UI thread only if the
     * editor is still alive; if it is not, any `Bitmap[]` result is recycled because nothing will
     * display it. Errors are shown as status text.
     */
    private <T> void execute(String message, Job<T> job, Consumer<T> success) {
        if (!alive() || busy) return;
        busy = true;
        status.setText(message);
        controls();
        future = worker.submit(() -> {
            try {
                active();
                T result = job.run();
                owner.runOnUiThread(() -> {
                    if (!alive()) {
                        if (result instanceof Bitmap[]) recycle((Bitmap[]) result);
                        return;
                    }
                    busy = false;
                    future = null;
                    try {
                        success.accept(result);
                    } catch (RuntimeException | OutOfMemoryError error) {
                        if (result instanceof Bitmap[]) recycle((Bitmap[]) result);
                        status.setText("نمایش این نتیجه کامل نشد؛ دوباره تلاش کنید.");
                    }
                    controls();
                });
            } catch (Exception | OutOfMemoryError error) {
                // Out-of-memory gets a fixed message; other errors show their own message, or a
                // generic one when the message is null.
                String safe = error instanceof OutOfMemoryError
                        ? "حافظه برای این فایل کافی نبود؛ فایل ساده‌تری انتخاب کنید."
                        : error.getMessage();
                owner.runOnUiThread(() -> {
                    if (!alive()) return;
                    busy = false;
                    future = null;
                    status.setText(safe == null ? "کار کامل نشد؛ دوباره تلاش کنید." : safe);
                    controls();
                });
            }
        });
    }

    /**
     * Carries both halves of a load result to the UI thread: the locally stored face pair and the
     * latest signed manifest, either of which may be null.
     */
    private static final class Loaded {
        final PdfFlyerArtwork.Pair pair; final PdfFlyerArtwork.SignedManifest latest;
        Loaded(PdfFlyerArtwork.Pair pair, PdfFlyerArtwork.SignedManifest latest) {
            this.pair = pair; this.latest = latest;
        }
    }

    /**
     * Tries relay candidates in order within an overall 20 s budget, giving each at most 6.5 s;
     * for example, with 16 s used the next candidate gets only 4 s. It stops at the first ready
     * refresh. Whether or not any refresh succeeded, it then reads the local snapshot and latest
     * manifest.
     */
    private void load() {
        execute("در حال بررسی آخرین طرح تأییدشده…", () -> {
            BoundedHttps.CancelToken token = new BoundedHttps.CancelToken();
            network = token;
            long deadline = System.currentTimeMillis() + 20000L;
            for (String node : PdfFlyerArtworkRelay.candidates(owner.getApplicationContext())) {
                active();
                if (System.currentTimeMillis() >= deadline) break;
                try {
                    if (PdfFlyerArtworkRelay.refresh(owner.getApplicationContext(), node,
                            Math.min(deadline, System.currentTimeMillis() + 6500L), token).ready) break;
                } catch (Exception error) {
                    // Try the next candidate unless the work was cancelled.
                    if (token.cancelled) throw error;
                }
            }
            return new Loaded(PdfFlyerArtwork.snapshotPair(owner), PdfFlyerArtwork.latest(owner));
        }, loaded -> {
            baseId = loaded.latest == null ? "" : loaded.latest.id;
            baseRevision = loaded.latest == null ? 0 : loaded.latest.revision;
            // The base counts as complete when no manifest exists yet, or when the stored pair
            // belongs to the latest manifest id (&& binds tighter than ||); an incomplete base
            // blocks publishing unless the faces already match the latest manifest.
            baseComplete = loaded.latest == null || loaded.pair != null && baseId.equals(loaded.pair.signed.id);
            for (int face = 0; face < 2; face++) {
                // Only untouched faces are replaced from the stored pair, so imports made before a
                // re-check survive it.
                if (!dirty[face]) faces[face] = loaded.pair == null ? null : loaded.pair.face(face);
            }
            // Faces may have changed, so any earlier review and consent no longer apply.
            invalidateDraft();
            refreshViews();
            status.setText(baseComplete
                    ? "طرح فعلی آماده است. فایل خود را انتخاب کنید، پیش‌نمایش را ببینید و سپس منتشر کنید."
                    : "دریافت طرح فعلی کامل نشده است. «بررسی طرح فعلی» را دوباره بزنید؛ برای تکمیل همان طرح می‌توانید فایل اصلی آن را دوباره بارگذاری کنید.");
        });
    }

    private void guide() {
        if (!alive() || busy) return;
        try {
            PdfFlyerArtworkGuide.choose(owner);
        } catch (Exception error) {
            status.setText("دریافت قالب کامل نشد؛ دوباره تلاش کنید.");
        }
    }

    /**
     * Records which target the picked file is for: -1 for a two-page duplex PDF, which accepts PDF
     * only, and 0 or 1 for one side, which accepts PDF, PNG or JPEG. The lab is told a workflow is
     * starting, and that is undone if no picker app can be launched.
     */
    private void choose(int face) {
        if (!alive() || busy) return;
        pendingImport = face;
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (face == -1) {
            intent.setType("application/pdf");
        } else {
            intent.setType("*/*").putExtra(Intent.EXTRA_MIME_TYPES,
                    new String[]{"application/pdf", "image/png", "image/jpeg"});
        }
        lab.allowWorkflow();
        try {
            owner.startActivityForResult(intent, REQUEST);
        } catch (Exception error) {
            pendingImport = -2;
            lab.cancelWorkflow();
            status.setText("انتخاب فایل باز نشد؛ برنامهٔ مدیریت فایل را بررسی کنید.");
        }
    }

    /**
     * Static so the activity can route results here; it returns false for other request codes. It
     * claims both codes even when the pick was cancelled, clearing the pending target then. It
     * leaves the lab workflow first, saves guide results directly, and warns with a toast if the
     * editor died while the picker was open.
     */
    static boolean handle(MainActivity owner, int request, int result, Intent data) {
        if (request != REQUEST && request != REQUEST_GUIDE) return false;
        TextLaboratory lab = owner.textLab;
        PdfFlyerArtworkEditor editor = lab == null ? null : lab.artworkEditor;
        if (lab != null && lab.inWorkflow()) lab.workflowBack();
        if (result != Activity.RESULT_OK || data == null || data.getData() == null) {
            if (editor != null) editor.pendingImport = -2;
            return true;
        }
        if (request == REQUEST_GUIDE) {
            PdfFlyerArtworkGuide.save(owner, data.getData(), data.getFlags());
            return true;
        }
        if (editor == null || !editor.alive()) {
            Toast.makeText(owner, "نشست آزمایشگاه پایان یافته است؛ دوباره وارد شوید و فایل را انتخاب کنید.", Toast.LENGTH_LONG).show();
            return true;
        }
        editor.receive(data.getData());
        return true;
    }

    /**
     * Reads and clears the pending target before anything else, so a later result cannot reuse it;
     * -2, meaning nothing pending, is dropped silently.
     */
    private void receive(Uri uri) {
        int face = pendingImport;
        pendingImport = -2;
        if (face < -1 || face > 1) return;
        execute("در حال آماده‌کردن فقط بخش داخل کادر…", () -> {
            active();
            return face == -1
                    ? PdfFlyerArtwork.importDuplex(owner, uri)
                    : new PdfFlyerArtwork.DraftFace[]{PdfFlyerArtwork.importFace(owner, uri)};
        }, imported -> {
            // A duplex import fills and marks both faces from the two imported entries; a single
            // import replaces only its own side.
            if (face == -1) {
                for (int index = 0; index < 2; index++) {
                    faces[index] = imported[index].bytes();
                    dirty[index] = true;
                }
            } else {
                faces[face] = imported[0].bytes();
                dirty[face] = true;
            }
            // New bytes change the manifest value, so any pending signature and command id belong
            // to an old value and are dropped.
            signedPending = null;
            command = null;
            invalidateDraft();
            refreshViews();
            status.setText("فایل آماده شد. بیرون کادر از طرح حذف شده است؛ هر دو طرف را در پیش‌نمایش نهایی بررسی کنید.");
        });
    }

    /**
     * Clearing the checkbox also fires its listener, which refreshes the controls.
     */
    private void invalidateDraft() {
        reviewed = "";
        if (cropConsent != null) cropConsent.setChecked(false);
    }

    /**
     * Describes each face by SHA-256 and byte length, with null for a side left on the program
     * design; `publish` sends this value and `fingerprint` hashes it.
     */
    private PdfFlyerArtwork.Manifest manifest() throws Exception {
        PdfFlyerArtwork.Descriptor front = faces[0] == null ? null
                : new PdfFlyerArtwork.Descriptor(PdfFlyerArtwork.hash(faces[0]), faces[0].length);
        PdfFlyerArtwork.Descriptor back = faces[1] == null ? null
                : new PdfFlyerArtwork.Descriptor(PdfFlyerArtwork.hash(faces[1]), faces[1].length);
        return new PdfFlyerArtwork.Manifest(front, back);
    }

    /**
     * Hashes the manifest text as UTF-8, so the same face bytes always give the same fingerprint,
     * and changing either face changes it.
     */
    private String fingerprint() throws Exception {
        return PdfFlyerArtwork.hash(manifest().value().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * True only when, for both sides, a null descriptor pairs with a null face and otherwise
     * length and hash both equal the local bytes; a null manifest never matches.
     */
    private boolean matches(PdfFlyerArtwork.SignedManifest signed) throws Exception {
        if (signed == null) return false;
        for (int face = 0; face < 2; face++) {
            PdfFlyerArtwork.Descriptor expected = signed.manifest.face(face);
            if (expected == null) { if (faces[face] != null) return false; }
            else if (faces[face] == null || expected.bytes != faces[face].length
                    || !expected.sha256.equals(PdfFlyerArtwork.hash(faces[face]))) return false;
        }
        return true;
    }

    /**
     * Publishing needs all of the following: a live session, no running job, at least one dirty
     * face, a confirmed review whose fingerprint still equals the current faces, and consent. The
     * base must also be complete, or the faces must already match the latest manifest. Any
     * exception counts as not publishable.
     */
    private boolean canPublish() {
        try {
            if (!alive() || busy || !(dirty[0] || dirty[1]) || reviewed.isEmpty()
                    || !reviewed.equals(fingerprint()) || !cropConsent.isChecked()) return false;
            return baseComplete || matches(PdfFlyerArtwork.latest(owner));
        } catch (Exception ignored) { return false; }
    }

    private void controls() {
        // Returns early until `open` has created the buttons.
        if (frontPick == null) return;
        boolean ready = alive() && !busy;
        for (Button button : new Button[]{frontPick, backPick, duplex, frontReset, backReset, guideDownload}) {
            button.setEnabled(ready);
            button.setAlpha(ready ? 1f : .48f);
        }
        finalPreview.setEnabled(ready && cropConsent.isChecked());
        finalPreview.setAlpha(finalPreview.isEnabled() ? 1f : .48f);
        publish.setEnabled(canPublish());
        publish.setAlpha(publish.isEnabled() ? 1f : .48f);
    }

    /**
     * Null puts the side back on the program's text design; marking it dirty lets a publish remove
     * custom artwork.
     */
    private void resetFace(int face) {
        faces[face] = null;
        dirty[face] = true;
        invalidateDraft();
        refreshViews();
        status.setText(face == 0
                ? "روی برگه به طرح متنی برنامه برگشت؛ پیش‌نمایش تازه را بررسی کنید."
                : "پشت برگه به طرح متنی برنامه برگشت؛ پیش‌نمایش تازه را بررسی کنید.");
    }

    /**
     * Decodes each face again into its preview and updates its label, then refreshes the button
     * states.
     */
    private void refreshViews() {
        if (frontPick == null) return;
        for (int face = 0; face < 2; face++) {
            boolean custom = faces[face] != null;
            papers[face].show(faces[face], custom);
            faceStatus[face].setText(custom ? "تصویر بارگذاری‌شده" : "طرح متنی برنامه");
            faceStatus[face].setTextColor(custom ? MINT : MUTED);
        }
        controls();
    }

    /**
     * Copies the faces and computes the fingerprint before starting, so the review is tied to
     * exactly the bytes rendered. If the faces later change, the stored fingerprint stops matching
     * and publish stays disabled.
     */
    private void preview() {
        if (!alive() || busy || !cropConsent.isChecked()) return;
        byte[] front = faces[0] == null ? null : faces[0].clone();
        byte[] back = faces[1] == null ? null : faces[1].clone();
        final String reviewedValue;
        try {
            reviewedValue = fingerprint();
        } catch (Exception error) {
            status.setText(error.getMessage());
            return;
        }
        execute("در حال ساخت پیش‌نمایش خصوصی با تاریخ و کد میزبان فعال…", () -> {
            BoundedHttps.CancelToken token = new BoundedHttps.CancelToken();
            network = token;
            long deadline = System.currentTimeMillis() + 20000L;
            // A fresh host route is resolved within the same 20 s deadline and is embedded in the
            // draft along with the current time.
            String route = FlyerDownloadRoute.resolveFresh(owner.getApplicationContext(), deadline,
                    token, InvitationHostRoute::resolve);
            active();
            File pdf = File.createTempFile("pdf-artwork-draft230-", ".pdf", owner.getCacheDir());
            Bitmap[] pages = new Bitmap[2];
            try {
                try (FileOutputStream output = new FileOutputStream(pdf)) {
                    // Caps the draft PDF at 16 MiB.
                    FilterOutputStream limited = new FilterOutputStream(output) {
                         private int bytes;
                         private void add(int count) throws IOException {
                             if (count < 0 || (bytes += count) > 16 * 1024 * 1024)
                                 throw new IOException("Preview bound");
                         }
                         @Override public void write(int value) throws IOException { add(1); out.write(value); }
                         @Override public void write(byte[] value, int offset, int length) throws IOException {
                             add(length); out.write(value, offset, length); }};
                    PublicInvitationPdf.writeArtworkDraft(lab, limited,
                            System.currentTimeMillis(), route, front, back);
                }
                active();
                // Writing may outlast the host deadline, and a late draft is rejected so the route
                // in it is not stale.
                if (System.currentTimeMillis() > deadline)
                    throw new IOException("زمان بررسی میزبان پایان یافت؛ دوباره پیش‌نمایش را بزنید.");
                try (ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(pdf,
                        ParcelFileDescriptor.MODE_READ_ONLY);
                     PdfRenderer renderer = new PdfRenderer(descriptor)) {
                    // The draft must render as exactly two pages, front then back.
                    if (renderer.getPageCount() != 2) throw new IOException("Duplex preview required");
                    // Rasterize both faces for the private review dialog.
                    for (int page = 0; page < 2; page++) {
                        try (PdfRenderer.Page source = renderer.openPage(page)) {
                            // 420 × 595 is roughly A5 in PDF points, the same coordinate space
                            // `Paper` draws in; erasing to white first makes unpainted areas show
                            // white instead of transparent.
                            pages[page] = Bitmap.createBitmap(420, 595, Bitmap.Config.ARGB_8888);
                            pages[page].eraseColor(Color.WHITE);
                            source.render(pages[page], null, null,
                                    PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                        }
                    }
                }
                active();
            } catch (Throwable error) {
                recycle(pages);
                throw error;
            } finally { pdf.delete(); }
            return pages;
        }, pages -> {
            status.setText("پیش‌نمایش آماده است؛ روی برگه و پشت آن را بررسی کنید.");
            LinearLayout content = column();
            content.setTag(UiTextWindows.SKIP);
            content.setPadding(dp(12), dp(8), dp(12), dp(12));
            content.setBackgroundColor(NAVY);
            for (int face = 0; face < 2; face++) {
                TextView label = heading(face == 0 ? "روی برگه" : "پشت برگه", 15, WHITE);
                content.addView(label, next(8));
                ImageView image = new ImageView(owner);
                image.setAdjustViewBounds(true);
                image.setImageBitmap(pages[face]);
                content.addView(image, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            ScrollView scroll = new ScrollView(owner);
            scroll.setTag(UiTextWindows.SKIP);
            scroll.addView(content);
            review = new CommunityTheme.Builder(owner)
                    .setTitle("پیش‌نمایش خصوصی · هنوز منتشر نشده")
                    .setView(scroll)
                    .setPositiveButton("طرح را بررسی کردم", (d, which) -> {
                        // Only this confirmation records the fingerprint taken when the preview
                        // started.
                        reviewed = reviewedValue;
                        status.setText("پیش‌نمایش بررسی شد. برای اعمال سراسری، انتشار را بزنید.");
                        controls();
                    })
                    .setNegativeButton("بازگشت", null)
                    .create();
            // Runs on every dismissal, including the positive button, so the page bitmaps are
            // always recycled after the image views let go of them; if the preview was not
            // confirmed, the user is told it still needs review.
            review.setOnDismissListener(d -> {
                content.removeAllViews();
                recycle(pages);
                review = null;
                if (alive()) {
                    if (!reviewed.equals(reviewedValue))
                        status.setText("پیش‌نمایش بسته شد؛ برای انتشار، هر دو طرف را بررسی و تأیید کنید.");
                    controls();
                }});
            review.show();
            review.getWindow().getDecorView().setTag(UiTextWindows.SKIP);
        });
    }

    /**
     * Captures the manifest value, copies of the faces and the known revision on the UI thread,
     * then works off-thread. It signs only when the latest manifest does not already match the
     * faces and no pending signature covers the same value. It then sends the verified pair
     * through the relay and needs a ready receipt for the same id with at least one
     * acknowledgement.
     */
    private void publish() {
        if (!canPublish()) return;
        final String value;
        try { value = manifest().value(); } catch (Exception error) { status.setText(error.getMessage()); return; }
        byte[] front = faces[0] == null ? null : faces[0].clone();
        byte[] back = faces[1] == null ? null : faces[1].clone();
        long knownRevision = baseRevision;
        execute("در حال ثبت امضاشده و دریافت تأیید زندهٔ میزبان…", () -> {
            active();
            PdfFlyerArtwork.SignedManifest signed = PdfFlyerArtwork.latest(owner);
            if (!matches(signed)) {
                if (signedPending == null || !signedPending.value.equals(value)) {
                    // Signing is refused when the base is incomplete, or the latest manifest id
                    // differs from the loaded one, or a manifest was loaded but none is found now.
                    if (!baseComplete || signed != null && !signed.id.equals(baseId)
                            || signed == null && !baseId.isEmpty())
                        throw new IOException("طرح فعلی تغییر کرده یا کامل دریافت نشده است؛ ابتدا «بررسی طرح فعلی» را بزنید.");
                    if (command == null || !value.equals(valueForCommand)) {
                        command = UUID.randomUUID().toString();
                        valueForCommand = value;
                    }
                    UiTextUpdates.Patch patch = AdminClient.publishText(
                            owner.getApplicationContext(), owner.inboxLedger(), lab.session,
                            "@pdf-artwork-v1:manifest", value, knownRevision, command);
                    signed = PdfFlyerArtwork.verify(owner, patch.envelope);
                    signedPending = signed;
                } else signed = signedPending;
            }
            active();
            PdfFlyerArtwork.Pair pair = PdfFlyerArtwork.verifiedPair(signed, front, back);
            BoundedHttps.CancelToken token = new BoundedHttps.CancelToken();
            network = token;
            active();
            PdfFlyerArtworkRelay.Result receipt = PdfFlyerArtworkRelay.publish(
                    owner.getApplicationContext(), pair,
                    System.currentTimeMillis() + 20000L, token);
            // Failure keeps `signedPending`, so pressing publish again retries only the relay step
            // for the same value.
            if (!receipt.ready || !signed.id.equals(receipt.manifestId) || receipt.acknowledgements < 1)
                throw new IOException(receipt.error == null || receipt.error.isEmpty()
                        ? "ذخیرهٔ میزبان تأیید نشد؛ همان انتشار را دوباره بزنید." : receipt.error);
            return receipt;
        }, receipt -> {
            dirty[0] = false;
            dirty[1] = false;
            signedPending = null;
            command = null;
            // After success the published manifest becomes the new base; the revision is re-read
            // from the local latest manifest, falling back to 0 when none is stored.
            baseId = receipt.manifestId;
            PdfFlyerArtwork.SignedManifest signed = PdfFlyerArtwork.latest(owner);
            baseRevision = signed == null ? 0 : signed.revision;
            baseComplete = true;
            status.setText("طرح امضاشده با تأیید زندهٔ میزبان ذخیره شد. گوشی‌ها پس از دریافت کامل همین طرح، برگهٔ تازه را با آن می‌سازند. فایل‌های قبلی تغییر نمی‌کنند.");
            controls();
        });
    }

    /**
     * Runs once: it cancels network work and the running job, stops the worker, dismisses both
     * dialogs, frees preview bitmaps and face bytes, and detaches from the lab. Dismissing the
     * main dialog calls `close` again, which returns at the guard.
     */
    void close() {
        if (closed) return;
        closed = true;
        BoundedHttps.CancelToken token = network;
        if (token != null) token.cancel();
        if (future != null) future.cancel(true);
        worker.shutdownNow();
        if (review != null) review.dismiss();
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
        for (Paper paper : papers) if (paper != null) paper.clear();
        faces[0] = null;
        faces[1] = null;
        if (lab.artworkEditor == this) lab.artworkEditor = null;
    }

    /**
     * Skips null slots and bitmaps already recycled, so it can run twice on the same array.
     */
    private static void recycle(Bitmap[] pages) {
        for (Bitmap page : pages)
            if (page != null && !page.isRecycled()) page.recycle();
    }

    /**
     * Draws a small flyer thumbnail in a 420 × 595 coordinate space scaled to the view width: gray
     * bands at top (0–74) and bottom (458–595) mark protected areas, and the artwork or a gray
     * placeholder fills the body bounds.
     */
    private final class Paper extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private Bitmap image;
        private boolean custom;

        Paper() {
            super(owner);
            setMinimumHeight(dp(170));
        }

        /**
         * Frees the previous bitmap before decoding the new bytes; if the bytes cannot be decoded,
         * the image stays null and the placeholder is drawn.
         */
        void show(byte[] bytes, boolean custom) {
            clear();
            this.custom = custom;
            if (bytes != null) image = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            invalidate();
        }

        void clear() {
            if (image != null) {
                image.recycle();
                image = null;
            }
        }

        /**
         * Keeps the A5 aspect ratio, for example a 200 px width gives round(200 × 595 / 420) = 283
         * px height; a zero width falls back to 140 dp.
         */
        @Override protected void onMeasure(int widthSpec, int heightSpec) {
            int size = MeasureSpec.getSize(widthSpec);
            if (size == 0) size = dp(140);
            setMeasuredDimension(size, Math.round(size * 595f / 420f));
        }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Scaling by width / 420 lets every drawing call below use the fixed page coordinates,
            // for example 0.5 for a 210 px wide view.
            float ratio = getWidth() / 420f;
            canvas.save();
            canvas.scale(ratio, ratio);
            paint.setColor(Color.WHITE);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(0, 0, 420, 595, paint);
            paint.setColor(0xFFE0E6EC);
            canvas.drawRect(0, 0, 420, 74, paint);
            canvas.drawRect(0, 458, 420, 595, paint);
            RectF body = PdfFlyerArtwork.bodyBounds();
            if (image != null) canvas.drawBitmap(image, null, body, paint);
            else {
                paint.setColor(0xFFF3F3F3);
                canvas.drawRect(body, paint);
            }
            paint.setStyle(Paint.Style.STROKE);
            // Custom artwork gets a thicker blue outline, and the program design gets a thin gray
            // one.
            paint.setStrokeWidth(custom ? 5f : 1f);
            paint.setColor(custom ? 0xFF4D9CD1 : 0xFF647888);
            canvas.drawRect(body, paint);
            canvas.restore();
        }
    }
}
