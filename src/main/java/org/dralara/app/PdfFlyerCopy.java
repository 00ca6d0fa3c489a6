/*
 * Defines the fixed catalog of editable flyer fields and works out each field's current text and
 * font size from stored UI text and font updates. Each field id becomes a source key by adding
 * PREFIX, and that key is what links this class to UiTextUpdates, UiTextOriginal and
 * UiFontUpdates. snapshot reads every field through text and fontSize, checks each against its
 * limits and freezes the result, while defaults builds the same shape from the table alone.
 * Snapshot.with validates an edit and returns a new copy, so a snapshot is never changed in place.
 * Unknown ids and out-of-range values raise IllegalArgumentException with a localized message.
 */
package org.dralara.app;

import android.content.Context;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

final class PdfFlyerCopy {
    static final String PREFIX = "@pdf-flyer-v1:";

    /**
     * One editable slot on the flyer. Every instance field is final, so a Field can be shared
     * freely once built.
     */
    static final class Field {
        /**
         * The table uses -1 for the header.* entries, 0 for front.* and 1 for back.*.
         */
        final int page;
        final String id;
        final String label;
        final String defaultText;
        final int defaultSize;
        /**
         * The same for every field, so validate's lower bound never varies. Defaults of 8, such as
         * header.date and the footers, sit exactly on this bound.
         */
        final int minSize = 8;
        final int maxSize;
        /**
         * Compared against String.length, so the limit counts UTF-16 code units rather than
         * visible characters.
         */
        final int maxChars;
        final boolean bold;

        Field(int page, String id, String label, String defaultText, int defaultSize,
              int maxSize, int maxChars, boolean bold) {
            this.page = page;
            this.id = id;
            this.label = label;
            this.defaultText = defaultText;
            this.defaultSize = defaultSize;
            this.maxSize = maxSize;
            this.maxChars = maxChars;
            this.bold = bold;
        }
    }

    /**
     * Immutable pair of id-to-text and id-to-size maps. The constructor copies its inputs into new
     * LinkedHashMaps before wrapping them, so later changes to the caller's maps cannot leak in,
     * and iteration keeps FIELDS order.
     */
    static final class Snapshot {
        private final Map<String, String> texts;
        private final Map<String, Integer> sizes;

        private Snapshot(Map<String, String> texts, Map<String, Integer> sizes) {
            this.texts = Collections.unmodifiableMap(new LinkedHashMap<>(texts));
            this.sizes = Collections.unmodifiableMap(new LinkedHashMap<>(sizes));
        }

        /**
         * field(id) runs first so an unknown id throws IllegalArgumentException instead of
         * returning null here or throwing a NullPointerException when size unboxes a missing
         * Integer. Both maps are built from every entry in FIELDS, so a known id always has a
         * value.
         */
        String text(String id) { field(id); return texts.get(id); }
        int size(String id) { field(id); return sizes.get(id); }

        /**
         * Validation happens before any copy is made, so an invalid edit throws and leaves this
         * snapshot untouched. Calling put on an existing key keeps that key's position in the
         * LinkedHashMap, so the order of ids does not change.
         */
        Snapshot with(String id, String value, int size) {
            validate(id, value, size);
            LinkedHashMap<String, String> nextTexts = new LinkedHashMap<>(texts);
            LinkedHashMap<String, Integer> nextSizes = new LinkedHashMap<>(sizes);
            nextTexts.put(id, value);
            nextSizes.put(id, size);
            return new Snapshot(nextTexts, nextSizes);
        }
    }

    /**
     * Arguments are page, id, label, defaultText, defaultSize, maxSize, maxChars, bold. The order
     * of this array sets the iteration order of INDEX, snapshot and defaults.
     */
    private static final Field[] FIELDS = {
            new Field(-1, "header.brand", "نام برنامه", "میرزای حرم", 9, 12, 35, true),
            new Field(-1, "header.date", "تاریخ تهیه - با جای‌نگهدار تاریخ",
                    "تاریخ تهیه: {تاریخ} · شمسی", 8, 10, 50, false),

            new Field(0, "front.eyebrow", "روی برگه - عنوان مخاطب", "فراخوان شهروندی | برای همهٔ ما", 9, 12, 70, true),
            new Field(0, "front.title", "روی برگه - عنوان اصلی", "از خودتان شروع کنید.", 24, 26, 65, true),
            new Field(0, "front.subtitle", "روی برگه - زیرعنوان", "چهار قدم روشن برای همراهی اجتماعی", 11, 14, 95, false),
            new Field(0, "front.step1.number", "روی برگه - شمارهٔ قدم اول", "۱", 12, 16, 2, true),
            new Field(0, "front.step1.title", "روی برگه - قدم اول", "برنامه را باز کنید", 12, 15, 65, true),
            new Field(0, "front.step1.body", "روی برگه - توضیح قدم اول",
                    "کد را اسکن کنید و برنامه را باز کنید؛ عضویت شما خودکار ثبت می‌شود.", 10, 12, 170, false),
            new Field(0, "front.step2.number", "روی برگه - شمارهٔ قدم دوم", "۲", 12, 16, 2, true),
            new Field(0, "front.step2.title", "روی برگه - قدم دوم", "نیت چاپ و پخش برگهٔ فراخوان", 12, 15, 65, true),
            new Field(0, "front.step2.body", "روی برگه - توضیح قدم دوم",
                    "به‌اندازهٔ توانتان، برگه را با هزینهٔ خودتان چاپ کنید و میان مردم و دوستانتان پخش کنید.", 10, 12, 180, false),
            new Field(0, "front.step3.number", "روی برگه - شمارهٔ قدم سوم", "۳", 12, 16, 2, true),
            new Field(0, "front.step3.title", "روی برگه - قدم سوم", "مبلغ همراهی را اعلام کنید", 12, 15, 65, true),
            new Field(0, "front.step3.body", "روی برگه - توضیح قدم سوم",
                    "فقط نیت خود را به دلار ثبت کنید؛ هیچ پرداختی در برنامه انجام نمی‌شود.", 10, 12, 160, false),
            new Field(0, "front.step4.number", "روی برگه - شمارهٔ قدم چهارم", "۴", 12, 16, 2, true),
            new Field(0, "front.step4.title", "روی برگه - قدم چهارم", "آمادهٔ حرکت بمانید", 12, 15, 65, true),
            new Field(0, "front.step4.body", "روی برگه - توضیح قدم چهارم",
                    "اطلاعات فوری برنامه را دنبال کنید؛ تا خبر بعدی، در همراهی اجتماعی و غیرمسلحانه کنار هم بمانید.", 10, 12, 190, false),
            new Field(0, "front.money.title", "روی برگه - عنوان نیت مالی", "نیت مالی، نزد خودتان می‌ماند.", 12, 15, 85, true),
            new Field(0, "front.money.body", "روی برگه - توضیح نگهداری مبلغ",
                    "در برنامه به هیچ‌کس پولی ندهید. مبلغ یا وجه نقدی نیت‌شده را برای روز نیاز پیش خودتان نگه دارید. این فقط اعلام همراهی است؛ پولی جمع‌آوری نمی‌شود.", 10, 12, 330, false),
            new Field(0, "front.qr.title", "روی برگه - عنوان دریافت برنامه", "از همین کد شروع کنید.", 12, 15, 65, true),
            new Field(0, "front.qr.body", "روی برگه - راهنمای دریافت برنامه",
                    "اسکن کنید، برنامه را نصب کنید و مسیر شخصی خود را آغاز کنید.", 10, 12, 130, false),
            new Field(0, "front.developer", "روی برگه - راهنمای پشت برگه",
                    "برنامه‌نویس هستید؟ پشت همین برگه را بخوانید. ←", 9, 11, 95, true),
            new Field(0, "front.footer", "روی برگه - پانوشت",
                    "اگر نشانی قدیمی از دسترس رفت، برگهٔ تازه را از برنامه بگیرید.", 8, 9, 110, false),

            new Field(1, "back.eyebrow", "پشت برگه - عنوان مخاطب", "مشارکت فنی | خطاب به برنامه‌نویسان", 9, 12, 75, true),
            new Field(1, "back.title", "پشت برگه - عنوان اصلی", "یک راه بیشتر برای ادامهٔ ارتباط.", 21, 23, 85, true),
            new Field(1, "back.subtitle", "پشت برگه - زیرعنوان", "با دامنه و میزبانی خودتان همراه شویید", 11, 14, 95, false),
            new Field(1, "back.intro.title", "پشت برگه - عنوان راهنمای ساده", "لازم نیست برنامه‌نویس حرفه‌ای باشید.", 12, 15, 90, true),
            new Field(1, "back.intro.body", "پشت برگه - توضیح راهنمای ساده",
                    "اگر با دامنه، هاست یا VPS کار کرده‌اید، بسته و راهنمای داخل برنامه را بگیرید و یک مسیر سازگار راه‌اندازی کنید.", 10, 12, 220, false),
            new Field(1, "back.step1.number", "پشت برگه - شمارهٔ کار اول", "۱", 11, 15, 2, true),
            new Field(1, "back.step1.title", "پشت برگه - کار اول", "بستهٔ میزبانی را بگیرید", 11, 14, 70, true),
            new Field(1, "back.step1.body", "پشت برگه - توضیح کار اول",
                    "از بخش مشارکت برنامه‌نویسان، بستهٔ آماده و راهنمای نصب را دانلود و نگهداری کنید.", 9, 11, 170, false),
            new Field(1, "back.step2.number", "پشت برگه - شمارهٔ کار دوم", "۲", 11, 15, 2, true),
            new Field(1, "back.step2.title", "پشت برگه - کار دوم", "روی میزبانی خودتان اجرا کنید", 11, 14, 70, true),
            new Field(1, "back.step2.body", "پشت برگه - توضیح کار دوم",
                    "مسیر مناسب هاست یا VPS را دنبال کنید؛ دامنهٔ شخصی و HTTPS معتبر را تنظیم کنید.", 9, 11, 175, false),
            new Field(1, "back.step3.number", "پشت برگه - شمارهٔ کار سوم", "۳", 11, 15, 2, true),
            new Field(1, "back.step3.title", "پشت برگه - کار سوم", "نشانی را معرفی و اتصال را آزمایش کنید", 11, 14, 80, true),
            new Field(1, "back.step3.body", "پشت برگه - توضیح کار سوم",
                    "نشانی HTTPS را در کارت احیا یا معرفی میزبان وارد کنید و آزمون‌های همان میزبان را انجام دهید.", 9, 11, 185, false),
            new Field(1, "back.step4.number", "پشت برگه - شمارهٔ کار چهارم", "۴", 11, 15, 2, true),
            new Field(1, "back.step4.title", "پشت برگه - کار چهارم", "یک همراه فنی دیگر بیاورید", 11, 14, 70, true),
            new Field(1, "back.step4.body", "پشت برگه - توضیح کار چهارم",
                    "بسته و راهنما را برای دوستان فنی‌تان بفرستید تا راه‌های مستقل بیشتری برای ارتباط فراهم شود.", 9, 11, 185, false),
            new Field(1, "back.network.title", "پشت برگه - عنوان محدودیت اتصال", "نشانی تازه باید به گوشی‌ها برسد.", 10, 13, 90, true),
            new Field(1, "back.network.body", "پشت برگه - توضیح فنی اتصال",
                    "پس از دریافت و تأیید نشانی تازه، گوشی‌ها می‌توانند از آن مسیر استفاده کنند. گوشی بی‌ارتباط، نشانی ناشناخته را خودکار پیدا نمی‌کند.", 9, 11, 280, false),
            new Field(1, "back.qr.title", "پشت برگه - عنوان دریافت برنامه", "ورود به مسیر برنامه‌نویسان", 11, 14, 70, true),
            new Field(1, "back.qr.body", "پشت برگه - راهنمای دریافت برنامه",
                    "کد را اسکن کنید؛ پس از نصب، صفحهٔ مشارکت برنامه‌نویسان باز می‌شود.", 9, 11, 145, false),
            new Field(1, "back.qr.note", "پشت برگه - راهنمای بسته",
                    "بسته و راهنمای میزبانی در همان بخش آماده‌اند.", 9, 11, 110, false),
            new Field(1, "back.footer", "پشت برگه - پانوشت", "هر میزبانِ سازگار، یک راه بیشتر برای حفظ ارتباط است.", 8, 9, 105, true)
    };

    /**
     * The ids in FIELDS are distinct, so INDEX holds exactly one entry per field and is read-only
     * after the static block.
     */
    private static final Map<String, Field> INDEX;
    static {
        LinkedHashMap<String, Field> map = new LinkedHashMap<>();
        for (Field field : FIELDS) map.put(field.id, field);
        INDEX = Collections.unmodifiableMap(map);
    }

    /**
     * Returns a fresh array so callers cannot reorder or replace the shared table. The Field
     * objects themselves are shared, but their fields are final.
     */
    static Field[] fields() { return FIELDS.clone(); }
    /**
     * Strict lookup used by every other method. Unlike bySource, it throws on an unknown id rather
     * than returning null.
     */
    static Field field(String id) { Field field = INDEX.get(id); if (field == null) throw new IllegalArgumentException("بخش برگه شناخته نشد."); return field; }
    static String source(String id) { return PREFIX + field(id).id; }
    /**
     * Lenient reverse of source: a null string, a string without PREFIX, or an unknown suffix all
     * give null instead of an exception.
     */
    static Field bySource(String source) { return source != null && source.startsWith(PREFIX) ? INDEX.get(source.substring(PREFIX.length())) : null; }

    /**
     * Precedence: a non-null UiTextOriginal replacement wins, then the default text when no
     * patch is stored, otherwise the resolved patch. The stored patch value, or null, is passed to
     * the replacement lookup.
     */
    static String text(Context context, String id) {
        // Resolves the field first, so an unknown id fails before any stored update is read.
        Field field = field(id);
        String source = source(id);
        UiTextUpdates.Patch override = UiTextUpdates.current(context).get(UiTextUpdates.key(source));
        // The stored patch value is passed on so the replacement lookup can react to it, which is
        // why the patch is fetched before this call.
        String original = UiTextOriginal.replacement(context, false, source,
                override == null ? null : override.value);
        // With no replacement and no stored patch, defaultText is returned directly and
        // UiTextUpdates.resolve is never called.
        return original != null ? original : (override == null ? field.defaultText : UiTextUpdates.resolve(context, source));
    }

    /**
     * The result is not clamped to minSize or maxSize here. snapshot relies on validate to reject
     * out-of-range stored sizes.
     */
    static int fontSize(Context context, String id) {
        Field field = field(id);
        int size = UiFontUpdates.size(context, source(id));
        // A stored size of 0 means no font update, so the field's defaultSize is used. Any other
        // value is returned as stored.
        return size == 0 ? field.defaultSize : size;
    }

    /**
     * Checks run in order: null or overlong text, then size range, then the general text-update
     * rules, then the date placeholder, and the first failure throws.
     */
    static void validate(String id, String value, int size) {
        Field field = field(id);
        if (value == null || value.length() > field.maxChars) {
            throw new IllegalArgumentException("متن «" + field.label + "» حداکثر " + field.maxChars + " نویسه است.");
        }
        if (size < field.minSize || size > field.maxSize) {
            throw new IllegalArgumentException("اندازهٔ «" + field.label + "» باید بین " + field.minSize + " و " + field.maxSize + " باشد.");
        }
        // Any exception from the shared text validator is rethrown as IllegalArgumentException
        // with the same message, so callers only need to handle one exception type.
        try { UiTextUpdates.validate(source(id), value); } catch (Exception e) { throw new IllegalArgumentException(e.getMessage()); }
        if ("header.date".equals(id)) {
            int placeholder = value.indexOf("{تاریخ}");
            // Requires exactly one placeholder: the first search must find it, and a second search
            // starting just past it must fail. "x {تاریخ} y" passes; a value with two
            // placeholders, or none, throws.
            if (placeholder < 0 || value.indexOf("{تاریخ}", placeholder + "{تاریخ}".length()) >= 0) {
                throw new IllegalArgumentException("جای‌نگهدار {تاریخ} را دقیقاً یک بار نگه دارید؛ تاریخ واقعی خودکار درج می‌شود.");
            }
        }
    }

    /**
     * Builds a complete view from the stored state and validates every field. A single stored
     * value outside its limits makes the whole call throw, so no partial snapshot is ever
     * returned.
     */
    static Snapshot snapshot(Context context) {
        LinkedHashMap<String, String> texts = new LinkedHashMap<>();
        LinkedHashMap<String, Integer> sizes = new LinkedHashMap<>();
        for (Field field : FIELDS) {
            String value = text(context, field.id);
            int size = fontSize(context, field.id);
            // Validating here catches stored text or sizes that break the current limits, for
            // example a stored size above a field's maxSize.
            validate(field.id, value, size);
            texts.put(field.id, value);
            sizes.put(field.id, size);
        }
        return new Snapshot(texts, sizes);
    }

    /**
     * Needs no Context and skips validate: the texts and sizes come straight from the table.
     */
    static Snapshot defaults() {
        LinkedHashMap<String, String> texts = new LinkedHashMap<>();
        LinkedHashMap<String, Integer> sizes = new LinkedHashMap<>();
        for (Field field : FIELDS) { texts.put(field.id, field.defaultText); sizes.put(field.id, field.defaultSize); }
        return new Snapshot(texts, sizes);
    }
}
