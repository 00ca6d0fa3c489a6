/*
 * Builds a scrolling, right-to-left Persian walkthrough that takes a user from a connected domain
 * through choosing a hosting route, installing the host kit, testing it on the domain, and
 * introducing the host to a phone. A pinned panel with offline package status and a save button
 * sits above a weighted scroll view whose single body column holds cards in creation order. Two
 * route buttons call showRoute, which empties and refills a dedicated container placed between
 * step 2 and step 3. The shared and vps buttons and that container are fields read by showRoute,
 * so all three must exist before its first call at the end of route setup. UiTextWindows.apply
 * runs on the whole view once the constructor finishes, and again on the route container after
 * each rebuild.
 */
package org.dralara.app;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Only walkthrough and body are package-visible; the other fields are private and are used only by
 * the constructor, showRoute and the helpers below.
 */
final class DeveloperMissionGuide extends LinearLayout {
    /**
     * Accent colour shared by the save and toggle buttons, card headers, test badges, directory
     * labels and the offline status view. Changing it recolours all of them at once.
     */
    static final int BLUE = -14391150;

    /**
     * The context given to the constructor. New child views, fonts, backgrounds and the clipboard
     * lookup use it, while dp goes through getContext(), which returns the same context passed to
     * super.
     */
    private final Context owner;
    /**
     * Container that showRoute clears and refills. Inside the constructor a local card is also
     * named route, so this field is reached there as this.route.
     */
    private final LinearLayout route;
    /**
     * The two route buttons. showRoute restyles both and sets their selected flags. The field vps
     * is shadowed by showRoute's parameter, so that method reads it as this.vps.
     */
    private final Button shared;
    private final Button vps;
    final ScrollView walkthrough;
    final LinearLayout body;

    /**
     * Convenience constructor whose save-kit action calls PublicRescueFiles.choose with this
     * activity and false.
     */
    DeveloperMissionGuide(Activity activity) {
        this(
                activity,
                () -> PublicRescueFiles.choose(activity, false)
        );
    }

    /**
     * chooseKit runs each time the pinned save button is tapped. The constructor keeps a fixed
     * order: pinned panel, scroll body, static cards, route buttons and container, the first
     * showRoute call, then the remaining cards.
     */
    DeveloperMissionGuide(Context context, Runnable chooseKit) {
        super(context);
        owner = context;
        setOrientation(VERTICAL);
        // RTL direction makes rows lay out right to left for the Persian text. body, choiceRow and
        // testRow set it again on their own layouts.
        setLayoutDirection(LAYOUT_DIRECTION_RTL);
        setTag("developer-mission-guide");
        setPadding(dp(14), dp(4), dp(14), 0);
        CommunityTheme.preserveDesign(this);

        // Added straight to this, outside the scroll view, so the title, offline status and save
        // button stay on screen while the walkthrough scrolls.
        LinearLayout pinned = new LinearLayout(context);
        pinned.setTag("developer-pinned-kit");
        pinned.setOrientation(VERTICAL);
        pinned.setPadding(dp(14), dp(11), dp(14), dp(12));
        pinned.setBackground(MissionGuideChrome.plate(context, -15191733, 24));
        CommunityTheme.preserveDesign(pinned);
        addView(pinned, new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        TextView title = MissionGuideChrome.text(
                pinned,
                "بستهٔ نصب میزبانی · همیشه در دسترس",
                16,
                true,
                -3738146
        );
        title.setTag("developer-kit-title");
        title.setGravity(Gravity.CENTER);
        OfflinePackageStatus status = new OfflinePackageStatus(context, BLUE);
        status.setTag("developer-offline-files");
        MissionGuideChrome.offline(status);
        pinned.addView(status, new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        // The save button's action is the chooseKit runnable from the constructor argument. Step
        // 1's text tells the user to press this button.
        GroupMissionButton kit = MissionGuideChrome.action(
                pinned,
                "ذخیرهٔ بستهٔ میزبانی",
                BLUE,
                chooseKit
        );
        kit.setTag("developer-kit-save");
        kit.setTextSize(14);

        // Height 0 with weight 1 makes the scroll view take whatever height is left below the
        // pinned panel. setFillViewport(true) stretches body to at least the viewport when the
        // content is shorter.
        walkthrough = new ScrollView(context);
        walkthrough.setTag("developer-walkthrough-scroll");
        walkthrough.setFillViewport(true);
        addView(walkthrough, new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0,
                1f
        ));
        // A ScrollView accepts one child, so every card goes into this column, and the order of
        // the calls below is the order on screen.
        body = new LinearLayout(context);
        body.setOrientation(VERTICAL);
        body.setLayoutDirection(LAYOUT_DIRECTION_RTL);
        body.setPadding(0, dp(12), 0, dp(20));
        walkthrough.addView(body, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));

        MissionCard opening = panel(body, "میزبان خودتان را قدم‌به‌قدم راه بیندازید");
        MissionGuideChrome.text(
                opening,
                "از اینجا شروع می‌کنیم: دامنه وصل شده است",
                18,
                true,
                -15191996
        );
        MissionGuideChrome.text(
                opening,
                "لازم نیست برنامه‌نویس حرفه‌ای باشید؛ مراحل را به‌ترتیب پیش ببرید. فرض این راهنما این است که دامنه را خریده‌اید و به هاست یا VPS خودتان وصل کرده‌اید. حالا فایل‌ها را می‌گیرید، فقط مسیر مناسب خودتان را انجام می‌دهید و نتیجه را روی همان دامنه امتحان می‌کنید. اگر اتصال دامنه را هنوز انجام نداده‌اید، راهنمای کوتاه زیر را باز کنید.",
                14,
                false,
                -15191996
        );
        // Three stage labels drawn as a flow in the accent colour: install on the host, test on
        // the domain, introduce to the phone.
        MissionGuideChrome.flow(
                opening,
                BLUE,
                "نصب روی میزبان",
                "آزمون در دامنه",
                "معرفی به گوشی"
        );

        MissionCard domainAttachment = panel(body, "دامنه هنوز به میزبان وصل نیست؟");
        // The domain-connection guide is kept in one string, with its five numbered points
        // separated by newline characters.
        TextView domainGuide = MissionGuideChrome.text(
                domainAttachment,
                "۱. پنل دامنه و اطلاعاتی را که شرکت هاست یا VPS داده است باز کنید. تغییر رکوردها باید در شرکتی انجام شود که DNS دامنه را واقعاً مدیریت می‌کند.\n۲. هاست معمولی دارید؟ نام‌سرورهای دقیق همان شرکت را از پنل یا پیام راه‌اندازی بگیرید و طبق راهنمایش وارد کنید؛ اگر لازم بود، دامنه را در پنل هاست هم اضافه کنید. نام‌سرور همهٔ شرکت‌ها یکسان نیست.\n۳. VPS دارید؟ در DNS یک رکورد A برای @ روی IPv4 همان VPS بگذارید. اگر AAAA دارید، باید به IPv6 درست همین سرور برسد. www برای نصب با دامنهٔ اصلی لازم نیست.\n۴. تنظیمات سایت یا ایمیل قبلی را بی‌دلیل جایگزین نکنید. در پنل یا ابزار بررسی DNS مطمئن شوید IP دامنه همان IP میزبان است؛ لازم نیست سایتِ VPS پیش از نصب باز شود. زمان ثابت و یکسانی برای آماده‌شدن DNS وجود ندارد.\n۵. روی هاست، HTTPS را از پنل فعال کنید. روی VPS، نصب‌کننده بعداً HTTPS را راه می‌اندازد؛ DNS باید درست باشد و دسترسی ورودی 80 و 443 برقرار باشد.",
                13,
                false,
                -15191996
        );
        domainGuide.setTag("developer-domain-basics");
        // Starts hidden. The toggle switches only between GONE and VISIBLE, so the hidden text
        // takes no space in the card.
        domainGuide.setVisibility(GONE);
        GroupMissionButton toggleDomainGuide = MissionGuideChrome.action(
                domainAttachment,
                "راهنمای کوتاه اتصال دامنه",
                BLUE,
                () -> domainGuide.setVisibility(
                        domainGuide.getVisibility() == GONE ? VISIBLE : GONE
                )
        );
        toggleDomainGuide.setTag("developer-domain-basics-expand");
        toggleDomainGuide.setMotionEnabled(false);

        // The step numbers in card titles are plain text. The route-specific cards that appear
        // between step 2 and step 3 come from showRoute, not from here.
        MissionCard download = step(
                body,
                "۱ · فایل کامل را بگیرید و در یک پوشه باز کنید",
                "دکمهٔ «ذخیرهٔ بستهٔ میزبانی» بالای صفحه را بزنید و تا پایان آماده‌شدن خروجی صبر کنید. فایل ZIP ذخیره‌شده را به کامپیوتر ببرید و در یک پوشهٔ تازه، مثلاً mirza-host، از حالت فشرده خارج کنید. این خروجی فقط کد نیست؛ فایل نصب برنامه و معرفی‌نامهٔ معتبر نسخه هم همراه آن است. اگر دریافت بخشی کامل نشده باشد، برای تکمیل آن اینترنت لازم دارید."
        );
        // The text block's closing delimiter sits on the last content line, so indentation is
        // stripped to the least-indented line and no trailing newline is added. The first line,
        // mirza-host/, starts at column 0 and the entries keep their two-space nesting. The tree
        // lists exactly seven files, matching the label.
        directory(
                download,
                "پس از بازکردن ZIP اصلی، این هفت فایل را داشته باشید",
                """
                mirza-host/
                  public-rescue-host-kit.zip
                  public-rescue-package.json
                  READ-FIRST-fa.txt
                  public-files/
                    app-release.apk
                    public-android-release.json
                    app-release-ar.apk
                    public-android-release-ar.json"""
        );
        MissionGuideChrome.text(
                download,
                "این فایل‌ها را کنار هم نگه دارید. در مرحلهٔ بعد، ZIP کد را باز می‌کنید و فقط یکی از دو بستهٔ داخلش را استخراج می‌کنید؛ APK را به‌تنهایی روی میزبان نگذارید.",
                13,
                false,
                -15191996
        );

        // This local card shadows the route field. That is why the container below is assigned
        // through this.route.
        MissionCard route = panel(body, "۲ · مسیر مناسب خودتان را انتخاب کنید");
        MissionGuideChrome.text(
                route,
                "فایل‌ها را با File Manager پنل سایت می‌فرستید؟ «هاست PHP» را انتخاب کنید. سرور لینوکسی دارید و با SSH یا کنسول واردش می‌شوید؟ «VPS لینوکس» را بزنید. لازم نیست هر دو مسیر را انجام دهید.",
                13,
                false,
                -15191996
        );
        // The row keeps LinearLayout's default horizontal orientation, so the two buttons sit side
        // by side. Because of RTL, the first one added (the PHP host) appears on the right.
        LinearLayout choiceRow = new LinearLayout(context);
        choiceRow.setLayoutDirection(LAYOUT_DIRECTION_RTL);
        route.addView(choiceRow, new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        // The boolean given to choice is what the button passes to showRoute: false opens the
        // PHP-host steps and true opens the VPS steps.
        shared = choice(choiceRow, "هاست PHP", "developer-route-shared", false);
        vps = choice(choiceRow, "VPS لینوکس", "developer-route-vps", true);
        // Must be created, along with shared and vps, before showRoute(false) runs, because
        // showRoute clears this container and restyles both buttons. It is added to body here so
        // the route cards appear above the test step that follows.
        this.route = new LinearLayout(context);
        this.route.setOrientation(VERTICAL);
        this.route.setTag("developer-selected-route");
        body.addView(this.route, new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        // The first build shows the PHP-host route and marks the shared button as selected.
        showRoute(false);

        // The five testRow calls add numbered rows under this card's body text. Each label is a
        // Persian digit string shown in the badge.
        MissionCard test = step(
                body,
                "۳ · حالا نتیجهٔ نصب را روی دامنه ببینید",
                "نشانی developers.html مربوط به مسیر خودتان را باز کنید؛ نشانی دقیق در راهنمای بالا آمده است. اول وضعیت سلامت و «بررسی فایل‌های دانلود این میزبان» را ببینید، بعد دکمه‌های آزمون ۱ تا ۵ را یکی‌یکی بزنید. کنار هر نتیجه، علت و راه‌حل نوشته می‌شود؛ همان را دنبال کنید و دوباره آزمون بگیرید."
        );
        test.setTag("developer-own-domain-tests");
        testRow(test, "۱", "محیط اجرا", "امکانات همین سرور و ذخیره‌سازی آن بررسی می‌شود.");
        testRow(test, "۲", "آزمون محلی", "نوشتن و خواندن موقت و رمزنگاری بررسی می‌شود؛ دادهٔ واقعی تغییر نمی‌کند.");
        testRow(test, "۳", "اتصال همتایان", "نمونه‌ای از حداکثر سه میزبان معرفی‌شده بررسی می‌شود.");
        testRow(test, "۴", "رفت‌وبرگشت آزمایشی", "پاسخ امضاشده و رمزگذاری‌شده از همان نمونهٔ همتایان بررسی می‌شود.");
        testRow(test, "۵", "ادامهٔ همسان‌سازی اطلاعات", "آخرین چرخهٔ واقعی انتقال گواهی‌ها، ادامهٔ صف و شناخت میزبان‌ها فقط خوانده می‌شود؛ دادهٔ آزمایشی ثبت نمی‌شود.");
        MissionGuideChrome.text(
                test,
                "تنها میزبان شبکه هستید و همتایی وارد نکرده‌اید؟ ناقص‌بودن آزمون‌های بین میزبان‌ها قابل انتظار است. آزمون ۵ هم تا رسیدن یک چرخهٔ واقعی و تازه ممکن است ناقص بماند. سلامت سبزِ سرور، آماده‌بودن دانلودها و همگام‌شدن همهٔ گوشی‌ها سه موضوع جدا هستند.",
                12,
                false,
                -11771020
        );

        MissionCard introduce = step(
                body,
                "۴ · میزبان آماده را به اولین گوشی معرفی کنید",
                "روی همان صفحهٔ برنامه‌نویسان، «معرفی مستقیم به اولین گوشی» را بزنید و آن را در گوشیِ دارای برنامه باز کنید. برای ورود دستی، در برنامه به «بلوتوث ← کارت احیا / معرفی میزبان» بروید. نشانی کامل همین سرویس را ذخیره کنید: حتماً https:// در ابتدا و /index.php در انتها داشته باشد؛ نام دامنهٔ تنها کافی نیست."
        );
        introduce.setTag("developer-introduce-host");
        // Two example addresses, shown as left-to-right monospace blocks. One is the PHP-host path
        // under union/shared-host, the other is the VPS root.
        directory(
                introduce,
                "نمونهٔ نشانی هاست PHP",
                "https://example.com/union/shared-host/index.php"
        );
        directory(
                introduce,
                "نمونهٔ نشانی VPS",
                "https://example.com/index.php"
        );
        MissionGuideChrome.text(
                introduce,
                "example.com فقط نمونه است؛ دامنه و پوشهٔ واقعی خودتان را بنویسید. سپس روی گوشی، همگام‌سازی با شبکه را بررسی کنید. کپی فایل‌ها به‌تنهایی نشانی تازه را به گوشی‌های قبلی نمی‌رساند. پس از معرفی به اولین گوشی، انتقال نزدیک با بلوتوثِ روشن و ارتباط واقعی برنامه ممکن است؛ گوشی با بلوتوث خاموش چیزی دریافت نمی‌کند.",
                13,
                false,
                -15191996
        );
        MissionGuideChrome.text(
                panel(body, "میزبان شما دقیقاً چه کمکی می‌کند؟"),
                "شما یک مسیر دیگر برای نگهداری و رساندن داده‌های معتبر اضافه می‌کنید. میزبان، مدیر برنامه نمی‌شود و اجازهٔ ساخت عضو، تغییر مبلغ یا فرستادن خبر مدیریتی ندارد. با معرفی یک همتای زنده، شناخت مسیرها و دریافت اطلاعات معتبر به‌صورت محدود و تدریجی پیش می‌رود؛ فوری و سراسری نیست. اگر یک مسیر شناخته‌شده قطع شود، گوشی مسیرهای دیگر را امتحان می‌کند. اگر هیچ نشانی قابل‌دسترسی نماند، باید یک مسیر تازه به گوشی معرفی شود؛ دادهٔ گوشی را پاک نکنید.",
                13,
                false,
                -15191996
        );

        // step returns its card, so the tag can be set on the same expression without a local
        // variable.
        step(
                body,
                "سلامت سبز است ولی دانلود آماده نیست؟",
                """
                اول چیدمان همان پنج فایل را بررسی کنید: پوشهٔ public-files، ZIP اصلی کد و public-rescue-package.json باید همسایهٔ shared-host یا vps-host باشند. برنامهٔ نصب یا هاست، امضا و هش فایل‌ها را بررسی و چهار فایل عمومی مجاز را آماده می‌کند. فقط داشتن APK کافی نیست. اگر بررسی دانلود هنوز خطا دارد، پیام همان صفحه و راهنمای README-fa.txt داخل بسته را دنبال کنید."""
        ).setTag("developer-public-assets-scope");

        MissionCard stuck = panel(body, "اگر جایی متوقف شدید");
        MissionGuideChrome.text(
                stuck,
                """
                دامنه باز نمی‌شود؟ اتصال دامنه و رکوردهای A و AAAA را بررسی کنید.
                HTTPS خطا دارد؟ گواهی، ساعت سرور و دسترسی 80 و 443 را بررسی کنید.
                هاست صفحه را باز می‌کند ولی اتصال همتایان جلو نمی‌رود؟ زمان‌بند CLI و تنظیمات خصوصی همتایان را بررسی کنید.
                امکانات لازم را ندارید؟ متن زیر را برای پشتیبانی شرکت میزبان بفرستید.""",
                13,
                false,
                -15191996
        );
        // Support requirements for both routes, kept in one string with newline-separated
        // paragraphs. It starts hidden and is revealed by the toggle below.
        TextView guide = MissionGuideChrome.text(
                stuck,
                "برای هاست PHP: نسخهٔ 8.2 یا جدیدتر و 64-bit؛ OpenSSL، cURL، zlib و PDO SQLite؛ allow_url_fopen=On و HTTPS خروجی؛ post_max_size دست‌کم 20M؛ امکان ساخت پوشهٔ خصوصی بیرون از DOCUMENT_ROOT و نوشتن فایل‌های دانلود تأییدشده. زمان‌بند باید هر دقیقه relay-cron.php را با PHP CLI و مسیر واقعی DOCUMENT_ROOT اجرا کند؛ درخواست HTTP به صفحهٔ سلامت جای این فرمان را نمی‌گیرد.\nبرای VPS: Linux x86_64 دارای systemd و دسترسی sudo؛ دامنهٔ متصل به همین سرور؛ ورودی TCP 80 و 443 باز؛ پورت‌های 80، 443 و 17177 آزاد. نصب‌کننده سایت یا نصب قبلی را جایگزین نمی‌کند.\nراهنمای کامل README-fa.txt و ابزار VERIFY-HOST.ps1 داخل بسته است.",
                12,
                false,
                -15191996
        );
        guide.setTag("developer-install-instructions");
        guide.setVisibility(GONE);
        GroupMissionButton toggleGuide = MissionGuideChrome.action(
                stuck,
                "نمایش مشخصات لازم برای پشتیبانی",
                BLUE,
                () -> guide.setVisibility(
                        guide.getVisibility() == GONE ? VISIBLE : GONE
                )
        );
        toggleGuide.setTag("developer-guide-expand");
        toggleGuide.setMotionEnabled(false);
        // Runs last, so it reaches every view built above, including the route cards from the
        // initial showRoute(false). Later route rebuilds apply it only to the route container.
        UiTextWindows.apply(this);
    }

    /**
     * One of the two equal-width route buttons. vpsRoute is passed straight to showRoute
     * on click, so it decides the route this button opens: false for the PHP host, true for the
     * VPS.
     */
    private Button choice(
            LinearLayout parent,
            String label,
            String tag,
            boolean vpsRoute
    ) {
        // The button is built with owner. setAllCaps(false) keeps the label exactly as given.
        Button button = new Button(owner);
        button.setTag(tag);
        button.setText(label);
        button.setTextSize(13);
        button.setAllCaps(false);
        button.setTypeface(AppTypography.font(owner, true));
        // Starts with the unselected style. The showRoute(false) call in the constructor then sets
        // the real style for both buttons.
        MissionGuideChrome.style(button, false);
        button.setOnClickListener(v -> showRoute(vpsRoute));
        // Width 0 with weight 1 gives both buttons equal widths. The 3 dp margin on each side
        // leaves a 6 dp gap between them.
        LayoutParams layout = new LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1f
        );
        layout.setMargins(dp(3), 0, dp(3), 0);
        parent.addView(button, layout);
        return button;
    }

    // Rebuilds the route-specific steps for the chosen hosting type.
    void showRoute(boolean vps) {
        // Clearing first means a tap on the already-selected button rebuilds the same cards
        // instead of appending duplicates.
        route.removeAllViews();
        // The style and selected flag are set from the same boolean, so exactly one of the two
        // buttons is styled and marked selected after any call.
        MissionGuideChrome.style(shared, !vps);
        MissionGuideChrome.style(this.vps, vps);
        shared.setSelected(!vps);
        this.vps.setSelected(vps);
        // PHP-host branch: prerequisites, upload layout, HTTPS and health URLs, the private peers
        // file, then the per-minute cron command.
        if (!vps) {
            step(
                    route,
                    "هاست PHP · اول امکانات را بررسی کنید",
                    "در پنل هاست، PHP 8.2 یا جدیدتر و 64-bit را انتخاب کنید. OpenSSL، cURL، zlib و PDO SQLite، گزینهٔ allow_url_fopen=On، HTTPS خروجی و post_max_size دست‌کم 20M لازم است. باید بتوانید بیرون از پوشهٔ عمومی سایت، پوشهٔ خصوصی بسازید. اگر مطمئن نیستید، متن مشخصات پایین این راهنما را برای پشتیبانی بفرستید."
            ).setTag("developer-php-prerequisites");
            // directory(step(...)) first appends the step card to route, then adds the label and
            // monospace block inside that card. The same nesting is used for the later calls.
            directory(
                    step(
                            route,
                            "هاست PHP · ZIP داخل ZIP را باز کنید و فایل‌ها را بفرستید",
                            "در پوشهٔ mirza-host، فایل public-rescue-host-kit.zip را باز کنید. از داخلش shared-host.zip را بیرون بیاورید و همان را در mirza-host استخراج کنید؛ یک پوشهٔ shared-host ساخته می‌شود. به‌سراغ vps-host.zip نروید. حالا در File Manager هاست، زیر پوشهٔ عمومی سایت، یک پوشهٔ تازه به نام union بسازید و چیدمان زیر را آنجا بارگذاری کنید. پوشهٔ shared-host باید کنار public-files باشد، نه داخل آن. فایل‌های سایت قبلی را پاک نکنید."
                    ),
                    "نمونهٔ محل فایل‌ها؛ نسخه‌های فارسی و عربی و معرفی‌نامه‌هایشان داخل public-files هستند",
                    """
                    public_html/
                      union/
                        public-rescue-host-kit.zip
                        public-rescue-package.json
                        READ-FIRST-fa.txt
                        public-files/
                          app-release.apk
                          public-android-release.json
                          app-release-ar.apk
                          public-android-release-ar.json
                        shared-host/
                          index.php
                          developers.html
                          relay-cron.php
                          ..."""
            );
            directory(
                    step(
                            route,
                            "هاست PHP · HTTPS را فعال و صفحه را باز کنید",
                            "در پنل، گواهی SSL/HTTPS دامنه را فعال کنید. سپس این نشانی‌ها را با دامنهٔ واقعی خودتان باز کنید. درخواست سلامت، محل خصوصی دیتابیس را خودکار آماده می‌کند؛ اگر ساخت پوشه یا نوشتن مجاز نیست، از پشتیبانی کمک بگیرید و دیتابیس را به بخش عمومی منتقل نکنید."
                    ),
                    "صفحهٔ برنامه‌نویسان و بررسی سلامت",
                    """
                    https://example.com/union/shared-host/developers.html
                    https://example.com/union/shared-host/index.php?action=health"""
            );
            MissionCard peers = step(
                    route,
                    "هاست PHP · نشانی خودتان و یک میزبان زنده را ثبت کنید",
                    "بعد از اولین درخواست سلامت، در File Manager نمایش فایل‌های مخفی را روشن کنید. بیرون از DOCUMENT_ROOT، یعنی بیرون از ریشهٔ عمومی همین سایت، پوشهٔ خصوصی .charity-sealed-... ساخته می‌شود. کنار sealed-snapshots.sqlite، یک فایل replication-peers.json بسازید. اگر به آن محل دسترسی ندارید، از پشتیبانی بخواهید انجام دهد. این فایل خصوصی را داخل public_html یا shared-host نگذارید."
            );
            // Example JSON for replication-peers.json. selfUrl and the first peer share the same
            // example address, which fits the single-host start that the following text describes.
            directory(
                    peers,
                    "نمونهٔ محتوا؛ هر دو دامنه را با نشانی‌های واقعی جایگزین کنید",
                    """
                    {
                      "selfUrl": "https://example.com/union/shared-host/index.php",
                      "peers": [
                        "https://example.com/union/shared-host/index.php",
                        "https://peer.example.com/index.php"
                      ]
                    }"""
            );
            MissionGuideChrome.text(
                    peers,
                    "selfUrl یعنی نشانی همین میزبانی که نصب کردید؛ peers یعنی نشانی‌های سازگار و شناخته‌شده. برای شروعِ تک‌میزبانی، فقط نشانی خودتان را در peers نگه دارید. وقتی یک همتای واقعی دارید، نشانی کامل HTTPS آن را اضافه کنید؛ نشانی نمونه را همان‌طور رها نکنید.",
                    13,
                    false,
                    -15191996
            );
            MissionCard cron = step(
                    route,
                    "هاست PHP · زمان‌بند را هر دقیقه اجرا کنید",
                    "در بخش Cron Jobs پنل، اجرای هر دقیقه را انتخاب کنید و فرمان زیر را با مسیرهای واقعی هاست بگذارید. مسیر آخر، ریشهٔ عمومی سایت است، نه پوشهٔ shared-host. مسیر PHP CLI با نسخه و افزونه‌های لازم را از پشتیبانی بگیرید؛ تغییر PHP سایت لزوماً PHP زمان‌بند را عوض نمی‌کند. این کار باعث می‌شود صف ارتباط با میزبان‌های دیگر در زمان کم‌ترافیک هم جلو برود."
            );
            // Example cron command: the PHP CLI runs relay-cron.php and receives the public web
            // root as its argument.
            directory(
                    cron,
                    "نمونهٔ فرمان زمان‌بند؛ USER و مسیرها را جایگزین کنید",
                    "php /home/USER/public_html/union/shared-host/relay-cron.php /home/USER/public_html"
            );
            MissionGuideChrome.text(
                    cron,
                    "بازکردن صفحهٔ سلامت با HTTP جای این فرمان CLI را نمی‌گیرد؛ به‌خصوص روی هاست تک‌کارگری. اگر Cron یا PHP CLI ندارید، برای این مسیر از پشتیبانی کمک بگیرید. حالا به مرحلهٔ آزمون‌های زیر بروید.",
                    13,
                    false,
                    -15191996
            );
        } else {
            // VPS branch: server requirements, transfer and extraction, the install command, and
            // the resulting developers page.
            step(
                    route,
                    "VPS لینوکس · سرور مناسب را آماده داشته باشید",
                    "این مسیر برای VPS جدا یا خالی با Linux x86_64، systemd و دسترسی sudo است. دامنه باید به همین سرور وصل باشد. ورودی TCP 80 و 443 را در فایروال شرکت و سرور باز کنید؛ پورت‌های 80، 443 و 17177 نباید درگیر سرویس دیگری باشند. نصب‌کننده سایت یا نصب قبلی را متوقف و جایگزین نمی‌کند."
            );
            MissionCard vpsTransfer = step(
                    route,
                    "VPS لینوکس · همان هفت فایل را به سرور بفرستید",
                    "با SFTP، پوشهٔ mirza-host را که ZIP اصلی برنامه را داخلش باز کرده‌اید به VPS منتقل کنید؛ public-files و دو فایل اصلی کد و فراداده باید همراهش بمانند. با SSH وارد سرور شوید و ترمینال را داخل همان mirza-host باز کنید. فرمان‌های زیر فقط بستهٔ VPS را از ZIP کد بیرون می‌آورند و پوشهٔ vps-host را می‌سازند. Node و Caddy داخل بسته‌اند."
            );
            // Three shell commands, separated by newlines, that pull vps-host.zip out of the kit
            // ZIP, extract it, and change into the folder.
            directory(
                    vpsTransfer,
                    "در mirza-host اجرا کنید؛ پوشهٔ vps-host همسایهٔ public-files می‌ماند",
                    "unzip public-rescue-host-kit.zip vps-host.zip\nunzip vps-host.zip\ncd vps-host"
            );
            MissionGuideChrome.text(
                    vpsTransfer,
                    "اگر فرمان unzip روی VPS موجود نیست، همین دو ZIP را روی کامپیوتر باز کنید؛ پوشهٔ vps-host را کنار public-files و فایل‌های اصلی نگه دارید و کل چیدمان را با SFTP منتقل کنید. سپس در ترمینال وارد پوشهٔ vps-host شوید و مرحلهٔ نصب را ادامه دهید.",
                    13,
                    false,
                    -15191996
            );
            // directory returns the monospace value view rather than its label, so the click
            // listener below is attached to the command block itself.
            TextView command = directory(
                    step(
                            route,
                            "VPS لینوکس · حالا نصب‌کننده را اجرا کنید",
                            "پس از ورود به vps-host، فرمان زیر را بزنید؛ با لمس کادر، همان فرمان کپی می‌شود. نصب‌کننده اول نام دامنه را می‌پرسد: مثلاً example.com، بدون https:// و بدون پوشه. سؤال بعدی، نشانی یک میزبان زندهٔ سازگار است: مثلاً https://peer.example.com/index.php. اگر واقعاً اولین و تنها میزبان هستید، این ورودی دوم را خالی بگذارید. تا پایان فرمان و پیام نتیجه صبر کنید؛ استخراج ZIP به‌تنهایی سرویس را راه نمی‌اندازد."
                    ),
                    "فرمان نصب",
                    "sudo bash install-vps.sh"
            );
            command.setTag("developer-install-command");
            command.setOnClickListener(v -> {
                // getSystemService can return null, so the clip is set only when a clipboard
                // service is present. The copied text is a separate literal from the displayed
                // command, so the two must be edited together.
                ClipboardManager clipboard =
                        (ClipboardManager) owner.getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboard != null) {
                    clipboard.setPrimaryClip(
                            ClipData.newPlainText(
                                    "فرمان نصب میزبانی",
                                    "sudo bash install-vps.sh"
                            )
                    );
                }
                Toast.makeText(owner, "فرمان نصب کپی شد.", Toast.LENGTH_SHORT).show();
            });
            directory(
                    step(
                            route,
                            "VPS لینوکس · بعد از پایان نصب، دامنه را باز کنید",
                            "پس از پایان موفق، Caddy برای همین دامنه HTTPS را آماده می‌کند. نشانی زیر را با دامنهٔ خودتان در مرورگر باز کنید و آزمون‌های بخش بعد را انجام دهید. اگر باز نشد، پیام نصب، DNS، گواهی، ساعت سرور و فایروال را بررسی کنید؛ برای دورزدن خطا، داده‌های نصب قبلی را پاک نکنید."
                    ),
                    "صفحهٔ برنامه‌نویسان روی VPS شما",
                    "https://example.com/developers.html"
            );
        }
        // The views created in this rebuild did not exist when the constructor's apply call ran,
        // so the route container is processed again here.
        UiTextWindows.apply(route);
    }

    /**
     * Every card in this guide goes through this helper. It uses the accent colour and replaces
     * the panel's padding with 16 dp sides, 14 dp top and 16 dp bottom.
     */
    private MissionCard panel(LinearLayout parent, String title) {
        MissionCard card = MissionGuideChrome.panel(parent, title, BLUE);
        card.setPadding(dp(16), dp(14), dp(16), dp(16));
        return card;
    }

    /**
     * A panel plus one 14 sp, non-bold body text. The card is returned so callers can append
     * directories, rows or more text to it.
     */
    private MissionCard step(LinearLayout parent, String title, String body) {
        MissionCard card = panel(parent, title);
        MissionGuideChrome.text(card, body, 14, false, -15191996);
        return card;
    }

    /**
     * One numbered test row: a fixed 34 by 40 dp badge, then a text column whose weight of 1 takes
     * the rest of the width, with a bold title above a smaller grey description.
     */
    private void testRow(
            LinearLayout parent,
            String number,
            String title,
            String body
    ) {
        LinearLayout row = new LinearLayout(owner);
        row.setLayoutDirection(LAYOUT_DIRECTION_RTL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, dp(7), 0, dp(7));
        TextView badge = new TextView(owner);
        badge.setText(number);
        badge.setTextSize(16);
        badge.setTextColor(BLUE);
        badge.setGravity(Gravity.CENTER);
        badge.setTypeface(AppTypography.font(owner, true));
        badge.setBackground(MissionGuideChrome.plate(owner, -2036238, 12));
        row.addView(badge, new LayoutParams(dp(34), dp(40)));
        LinearLayout text = new LinearLayout(owner);
        text.setOrientation(VERTICAL);
        LayoutParams textRow = new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        textRow.setMargins(dp(9), 0, dp(9), 0);
        row.addView(text, textRow);
        MissionGuideChrome.text(text, title, 14, true, -15191996);
        MissionGuideChrome.text(text, body, 12, false, -11771020);
        parent.addView(row, new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));
    }

    /**
     * Adds a small bold label and then a value block. The value is forced to left-to-right,
     * left-aligned monospace text so paths, JSON and commands read correctly inside the RTL
     * layout, with a 48 dp minimum height. Only the value view is returned.
     */
    private TextView directory(LinearLayout parent, String label, String value) {
        MissionGuideChrome.text(parent, label, 11, true, BLUE);
        TextView copy = MissionGuideChrome.text(
                parent,
                value,
                12,
                false,
                -15191996
        );
        copy.setTextDirection(View.TEXT_DIRECTION_LTR);
        copy.setLayoutDirection(LAYOUT_DIRECTION_LTR);
        copy.setGravity(Gravity.LEFT);
        copy.setTypeface(Typeface.MONOSPACE);
        copy.setBackground(MissionGuideChrome.plate(owner, -2037002, 14));
        copy.setPadding(dp(10), dp(10), dp(10), dp(10));
        copy.setMinHeight(dp(48));
        return copy;
    }

    /**
     * Converts density-independent pixels to pixels for this view's context by delegating to
     * MissionGuideChrome.dp.
     */
    private int dp(int value) {
        return MissionGuideChrome.dp(getContext(), value);
    }
}
