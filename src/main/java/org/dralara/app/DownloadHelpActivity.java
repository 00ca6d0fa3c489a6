/*
 * Builds a right-to-left help screen entirely in code, choosing its layout from the "kind" extra.
 * "flyer" gives a scrolling citizen guide with buttons to save the installer ZIP, preview a
 * two-sided sheet in a dialog and open the last saved PDF; any other value gives the developer
 * guide. Picker results come back through onActivityResult, with request 75 for the installer and
 * 74 for rescue files. From onResume until onPause, a main-thread tick repeats every 5 seconds,
 * gated by the required-update gate. readPage separately loads the matching HTML asset under a 2
 * MiB cap.
 */
package org.dralara.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class DownloadHelpActivity extends Activity {
	/**
	 * Bound to the main looper, so copyTick runs on the UI thread and removeCallbacks can cancel
	 * its pending post.
	 */
	private final Handler copyHandler = new Handler(Looper.getMainLooper());
	/**
	 * Set once in onCreate; it picks the layout and appearance stage, and is passed on when
	 * request 74 saves rescue files.
	 */
	private boolean flyer;
	/**
	 * True only between onResume and onPause; a tick that still runs after onPause returns without
	 * rescheduling itself.
	 */
	private boolean foreground;
	/**
	 * Kept so a second preview is not opened and so onDestroy can dismiss it; the dismiss listener
	 * clears it only if it still points at the same dialog.
	 */
	private Dialog previewDialog;
	private InvitationPreview invitationPreview;
	private StageAppearance appearance;
	private RequiredUpdateGate requiredUpdate;
	/**
	 * Created only in the flyer layout, so it stays null for developers and refreshSavedPdf must
	 * check it.
	 */
	private Button savedPdf;

	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);
		UiTextWindows.attach(this, getWindow());
		// Created before anything else because onResume calls requiredUpdate.resume() without a
		// null check.
		requiredUpdate = new RequiredUpdateGate(this, () -> {});
		// A missing extra or any other value selects the developer layout.
		flyer = "flyer".equals(getIntent().getStringExtra("kind"));
		final LinearLayout root = new LinearLayout(this);
		root.setTag("community-download-help");
		root.setOrientation(LinearLayout.VERTICAL);
		root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
		root.setBackgroundColor(0xff0b1424);
		CommunityTheme.preserveDesign(root);
		setContentView(root);
		appearance = new StageAppearance(this);
		// Stage 3 for the flyer screen and 2 for the developer screen.
		appearance.apply(root, flyer ? 3 : 2, null);
		appearance.useEditorialPalette();
		appearance.useJourneyHero();
		// The inset values are read on every API level, but root is padded only on API 35 and
		// above. The insets are returned unconsumed so child views still receive them.
		root.setOnApplyWindowInsetsListener((view, insets) -> {
			final int top;
			final int bottom;
			if (Build.VERSION.SDK_INT >= 30) {
				final Insets bars = insets.getInsets(WindowInsets.Type.systemBars());
				top = bars.top;
				bottom = bars.bottom;
			} else {
				top = insets.getSystemWindowInsetTop();
				bottom = insets.getSystemWindowInsetBottom();
			}
			if (Build.VERSION.SDK_INT >= 35) root.setPadding(0, top, 0, bottom);
			return insets;
		});
		// Forces the listener to run for the first layout.
		root.requestApplyInsets();
		getWindow().setStatusBarColor(0xff0b1424);
		getWindow().setNavigationBarColor(0xff0b1424);
		// Zero clears every system UI flag.
		root.setSystemUiVisibility(0);

		final LinearLayout top = new LinearLayout(this);
		top.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
		top.setGravity(Gravity.CENTER_VERTICAL);
		top.setMinimumHeight(dp(60));
		top.setPadding(dp(12), dp(5), dp(12), dp(7));
		root.addView(top, new LinearLayout.LayoutParams(-1, -2));
		final Button back = button("بازگشت");
		back.setTag("participation-back");
		top.addView(back, new LinearLayout.LayoutParams(dp(78), -2));
		back.setOnClickListener(clicked -> finish());
		final TextView title = new TextView(this);
		title.setText(flyer ? "مشارکت شهروندان" : "مشارکت برنامه\u200cنویسان");
		title.setTag("participation-title");
		title.setTextSize(17f);
		title.setTextColor(0xfff1f7fa);
		title.setTypeface(AppTypography.font(this, true));
		title.setGravity(Gravity.CENTER);
		title.setTextDirection(View.TEXT_DIRECTION_RTL);
		title.setIncludeFontPadding(false);
		title.setPadding(dp(8), dp(5), dp(8), dp(5));
		top.addView(title, new LinearLayout.LayoutParams(0, -2, 1f));
		final TextLaboratory laboratory = TextLaboratory.current();
		// The toggle appears only while a text laboratory workflow is running. A click after the
		// laboratory has stopped hides the button instead of toggling.
		if (laboratory != null && laboratory.inWorkflow()) {
			final Button toggle = button(laboratory.navigation() ? "پیمایش" : "ویرایش متن");
			toggle.setTag(UiTextWindows.SKIP);
			toggle.setTextSize(11f);
			toggle.setOnClickListener(clicked -> {
				if (!laboratory.active()) { toggle.setVisibility(View.GONE); return; }
				laboratory.toggleNavigation();
				toggle.setText(laboratory.navigation() ? "پیمایش" : "ویرایش متن");
			});
			top.addView(toggle, new LinearLayout.LayoutParams(dp(80), -2));
		}

		if (flyer) {
			final ScrollView scroll = new ScrollView(this);
			scroll.setTag("citizen-participation-scroll");
			scroll.setFillViewport(true);
			final LinearLayout content = new LinearLayout(this);
			content.setOrientation(LinearLayout.VERTICAL);
			content.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
			content.setPadding(dp(14), dp(5), dp(14), dp(20));
			scroll.addView(content, new FrameLayout.LayoutParams(-1, -2));
			// Zero height with weight 1 lets the scroll view take all the space below the top bar.
			root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
			content.addView(new CitizenMissionGuide(this),
				new LinearLayout.LayoutParams(-1, -2));
			// The installer ZIP can also be kept as a file: the picker answers with request 75.
			final Button installer = button("ذخیرهٔ ZIP فایل نصب · " + PublicInstaller.sizeLabel(this));
			installer.setTag("citizen-install-save");
			installer.setOnClickListener(clicked -> PublicInstaller.choose(this));
			content.addView(installer, new LinearLayout.LayoutParams(-1, -2));
			final Button preview = button("پیش\u200cنمایش برگهٔ دورو");
			preview.setTag("citizen-flyer-preview");
			preview.setOnClickListener(clicked -> showPreview());
			content.addView(preview, new LinearLayout.LayoutParams(-1, -2));
			savedPdf = button("آخرین برگهٔ ذخیره\u200cشده");
			savedPdf.setTag("last-saved-public-pdf");
			savedPdf.setOnClickListener(clicked -> SavedExportActions.lastPdf(this));
			content.addView(savedPdf, new LinearLayout.LayoutParams(-1, -2));
		} else root.addView(new DeveloperMissionGuide(this),
			new LinearLayout.LayoutParams(-1, 0, 1));
		// Runs after every view has been added, so the whole tree is covered.
		UiTextWindows.apply(root);
		// Both calls receive the application context rather than the activity.
		PublicInstaller.prepareAsync(getApplicationContext());
		HostKitStore.warm(getApplicationContext());
	}

	private void showPreview() {
		// A repeated tap while the preview is showing does nothing.
		if (previewDialog != null && previewDialog.isShowing()) return;
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		final LinearLayout root = new LinearLayout(this);
		root.setTag("citizen-preview-dialog");
		root.setOrientation(LinearLayout.VERTICAL);
		root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
		root.setPadding(dp(8), dp(8), dp(8), dp(8));
		root.setBackground(MissionGuideChrome.plate(this, 0xff0b1424, 28));
		CommunityTheme.preserveDesign(root);
		final InvitationPreview preview = new InvitationPreview(this, false);
		invitationPreview = preview;
		root.addView(preview, new LinearLayout.LayoutParams(-1, 0, 1));
		final Button close = button("بستن پیش\u200cنمایش");
		close.setTag("citizen-preview-close");
		close.setOnClickListener(clicked -> dialog.dismiss());
		root.addView(close, new LinearLayout.LayoutParams(-1, -2));
		dialog.setContentView(root);
		// The identity checks keep a later dialog or preview from being cleared by an older
		// dialog's dismissal.
		dialog.setOnDismissListener(completed -> {
			preview.close();
			if (invitationPreview == preview) invitationPreview = null;
			if (previewDialog == dialog) previewDialog = null;
		});
		previewDialog = dialog;
		dialog.show();
		// The window is sized after show(). On a 1080×2400 display that gives 1026×2040 pixels,
		// with a transparent background so the rounded plate shows.
		final Window window = dialog.getWindow();
		if (window != null) {
			window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			window.setDimAmount(0.6f);
			window.setLayout(
				(int) (getResources().getDisplayMetrics().widthPixels * 0.95f),
				(int) (getResources().getDisplayMetrics().heightPixels * 0.85f));
			UiTextWindows.attach(this, window);
		}
		UiTextWindows.apply(root);
	}

	/**
	 * Copies the asset in 8 KiB chunks and decodes the result as UTF-8. Both streams are closed by
	 * try-with-resources, including when the size check throws.
	 */
	static String readPage(Context context, boolean flyer) throws Exception {
		try (InputStream stream = context.getAssets().open(flyer ? "help-flyer.html" : "help-rescue.html");
			ByteArrayOutputStream output = new ByteArrayOutputStream()) {
			final byte[] buffer = new byte[8192];
			for (int n; (n = stream.read(buffer)) != -1;) {
				// The check runs before each write. At 2,095,000 bytes, a further 8192 makes
				// 2,103,192, which is over 2,097,152 and throws. A page of exactly 2 MiB is
				// accepted.
				if (output.size() + n > 2 * 1024 * 1024) throw new IOException("Help page exceeds bound");
				output.write(buffer, 0, n);
			}
			return output.toString("UTF-8");
		}
	}

	private Button button(String label) {
		final Button button = new Button(this); button.setText(label);
		MissionGuideChrome.style(button, false); return button;
	}
	private int dp(int value) { return MissionGuideChrome.dp(this, value); }

	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Each branch requires RESULT_OK and a non-null URI; a cancelled picker is ignored.
		if (requestCode == 75 && resultCode == RESULT_OK && data != null && data.getData() != null)
			PublicInstaller.save(this, data.getData());
		else if (requestCode == 74 && resultCode == RESULT_OK && data != null && data.getData() != null) {
			// Permission is retained using the returned intent's flags before the files are
			// written.
			SavedExportActions.retainPermission(this, data.getData(), data.getFlags());
			PublicRescueFiles.save(this, data.getData(), flyer);
		}
	}

	/**
	 * Only makes the button visible; it never hides it.
	 */
	private void refreshSavedPdf() {
		if (savedPdf == null) return;
		savedPdf.setVisibility(View.VISIBLE);
	}

	/**
	 * Each run reschedules itself 5 seconds later while the activity is in the foreground. That
	 * holds even when the gate blocks or a call throws, so a failure simply waits for the next
	 * tick.
	 */
	private final Runnable copyTick = new Runnable() {
		@Override public void run() {
			if (!foreground) return;
			if (requiredUpdate != null && !requiredUpdate.blocks()) {
				try {
					PeerSummarySync.start(getApplicationContext(), Ledger.active(getApplicationContext()));
					PdfFlyerArtworkRelay.request(getApplicationContext());
				} catch (Exception ignored) {
					// Failures are ignored; the next tick tries again.
				}
			}
			copyHandler.postDelayed(this, 5_000);
		}
	};

	@Override protected void onResume() {
		super.onResume(); foreground = true;
		// Removing before posting ensures only one tick chain exists after repeated resumes.
		copyHandler.removeCallbacks(copyTick); copyHandler.post(copyTick);
		requiredUpdate.resume();
		refreshSavedPdf();
	}
	@Override public void onWindowFocusChanged(boolean focused) {
		super.onWindowFocusChanged(focused);
		if (appearance != null) appearance.focus(focused);
		// The gate is shown whenever the window regains focus, not only on the first resume.
		if (focused && requiredUpdate != null) requiredUpdate.show();
	}
	@Override protected void onPause() {
		foreground = false; copyHandler.removeCallbacks(copyTick);
		final TextLaboratory laboratory = TextLaboratory.current();
		// When the activity is finishing, the workflow steps back; otherwise the owner closes the
		// laboratory.
		if (laboratory != null && laboratory.inWorkflow()) {
			if (isFinishing()) laboratory.workflowBack();
			else laboratory.owner.closeTextLaboratory();
		}
		if (appearance != null) appearance.pause();
		super.onPause();
	}
	@Override protected void onDestroy() {
		if (requiredUpdate != null) requiredUpdate.close();
		// The preview is also closed directly below instead of relying on the dismiss listener
		// alone.
		if (previewDialog != null) previewDialog.dismiss();
		if (invitationPreview != null) invitationPreview.close();
		if (appearance != null) appearance.close();
		super.onDestroy();
	}
}
