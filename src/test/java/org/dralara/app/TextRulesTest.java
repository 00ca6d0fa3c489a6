/*
 * Tests the text rules directly, without the main screen: placeholder validation, flyer fields,
 * stage numbering and prerequisites, the news hub's destination, readiness access and its
 * notifications, Arabic source and editor forms, the brand and draft translations. The reset tests
 * wire a UiTextResetPlan to an in-memory Server as its Environment and a Journal as its Store. The
 * Journal is shared by the successive plans built by engine(), so each new plan reads the progress
 * the previous one saved, which is how interrupted runs are resumed. The Server can drop a send,
 * or store it and drop its reply, to test that resuming never publishes a landed edit twice.
 */
package org.dralara.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.Button;
import android.widget.EditText;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class TextRulesTest {
    /**
     * The phrase that a reset writes into plain texts; the template and step values below are
     * built from it.
     */
    private static final String PHRASE = UiTextOriginal.phrase(false);

    /**
     * Any exception counts as a refusal; fail throws AssertionError, which is an Error and not an
     * Exception, so an accepted value is not swallowed by the catch.
     */
    private static void rejects(String source, String value) {
        try {
            UiTextUpdates.validate(source, value);
            fail("accepted " + value);
        } catch (Exception expected) {
            // refused
        }
    }

    @Test public void templateEditsKeepExactlyTheirPlaceholders() throws Exception {
        String members = "{اعضا} از {ظرفیت} نفر";
        assertTrue(UiTextTemplates.known(members));
        assertFalse(UiTextTemplates.known("همراهان ثبت‌شده"));
        // Reordered placeholders with new words around them pass: only the set of placeholders
        // must stay the same.
        UiTextUpdates.validate(members, "ظرفیت {ظرفیت} نفر است و {اعضا} نفر آمده‌اند");
        // Dropping one placeholder is refused, and so is adding one the template does not have.
        rejects(members, "{اعضا} نفر");
        rejects(members, "{اعضا} از {ظرفیت} نفر در {شهر}");
        // A text that is not a template takes braces as written.
        UiTextUpdates.validate("همراهان ثبت‌شده", "همراهان {ثبت‌شده}");
        // The Arabic text of a template keeps the same placeholders; its font size is no template.
        UiTextUpdates.validate(ArControl.source("{مبلغ همراهی}"), "المبلغ {مبلغ همراهی}");
        rejects(ArControl.source("{مبلغ همراهی}"), "المبلغ");
        // The font-size source of the same text is not a template, so a bare number is a valid
        // value.
        assertFalse(UiTextTemplates.known(ArControl.fontSource("{مبلغ همراهی}")));
        UiTextUpdates.validate(ArControl.fontSource("{مبلغ همراهی}"), "18");
    }

    @Test public void flyerDateKeepsItsPlaceholder() throws Exception {
        // The date field accepts a value that keeps its placeholder; the third argument is passed
        // as it stands.
        PdfFlyerCopy.validate("header.date", "تهیه‌شده در {تاریخ}", 8);
        rejects(PdfFlyerCopy.source("header.date"), "تهیه‌شده امروز");
        // format fills the named placeholder in the field's default text, which also carries its
        // fixed words around the date.
        assertEquals("تاریخ تهیه: ۱۴۰۴/۰۱/۰۱ · شمسی", UiTextTemplates.format(
                PdfFlyerCopy.field("header.date").defaultText,
                UiTextTemplates.values("تاریخ", "۱۴۰۴/۰۱/۰۱")));
    }

    @Test public void stagesMapToTheirPagesAndTitles() {
        // Worked table: stages -1, 0 and 1 map to page 1, stages 2 and 3 to pages 2 and 3, and
        // stages 4, 5 and 9 all to page 4.
        int[] stages = {-1, 0, 1, 2, 3, 4, 5, 9};
        int[] pages = {1, 1, 1, 2, 3, 4, 4, 4};
        for (int index = 0; index < stages.length; index++)
            assertEquals(pages[index], StageLabels.number(stages[index]));
        Ledger.Group group = new Ledger.Group();
        // A page group built with (3, false) reports stage 3, while one built with (5, true)
        // reports 4.
        assertEquals(3, new UiTextPageGroup(group, 3, false).stage());
        assertEquals(4, new UiTextPageGroup(group, 5, true).stage());
    }

    @Test public void prerequisitesListTheConditionsInOrder() {
        Ledger.Group group = new Ledger.Group();
        // Capacity 10, ten members and three invites: the group is full and the invitations are
        // partly done.
        group.capacity = 10;
        for (int index = 0; index < 10; index++) group.members.put("m" + index, "member " + index);
        for (int index = 0; index < 3; index++) group.invites.put("m" + index, "invite " + index);
        String finalPage = StagePrerequisites.explanation(group, 5);
        // A check mark marks a condition that is met and an open circle one that is not, each with
        // its count against capacity: 10 of 10 members, 3 of 10 invites and 0 of 10 replies.
        assertTrue(finalPage.contains("✓ گروه کامل شود: 10 از 10 عضو"));
        assertTrue(finalPage.contains("○ دعوت سرگروه همهٔ اعضا موفق شود: 3 از 10 دعوت"));
        assertTrue(finalPage.contains(": 0 از 10 پاسخ"));
        assertTrue(finalPage.contains(StageLabels.TITLES[3]));
        // Stage 2 lists only the conditions up to that stage, so the group condition appears and
        // the leader's invitation condition does not.
        String invitations = StagePrerequisites.explanation(group, 2);
        assertTrue(invitations.contains("گروه کامل شود"));
        assertFalse(invitations.contains("دعوت سرگروه"));
    }

    @Test public void theNewsPageOpensOnlyForReadyMembers() {
        // Worked cases: page 5 falls back to 1 when the member is not ready, pages 4 and 5 both
        // lead to 5 when ready, pages 2 and 3 stay as they are, and 0 goes to 1 even when ready.
        assertEquals(1, JourneyHubState.destination(5, false));
        assertEquals(5, JourneyHubState.destination(5, true));
        assertEquals(5, JourneyHubState.destination(4, true));
        assertEquals(2, JourneyHubState.destination(2, false));
        assertEquals(3, JourneyHubState.destination(3, true));
        assertEquals(1, JourneyHubState.destination(0, true));
    }

    @Test public void readinessOpensTheNewsAndClearsTheTeasers() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Ledger ledger = new Ledger(context);
        ledger.me = "member-a";
        // A fresh ledger for a member who has chosen nothing is not allowed through.
        assertFalse(ReadinessAccess.allowed(context, ledger));
        CharityAnnouncements.Message news = new CharityAnnouncements.Message(
                Ledger.hash("news"), "عنوان خبر", "متن خبر", 5L, false, true, 4);
        // Locked, the teaser keeps the message's id and alert level but carries the locked title
        // and not the news text.
        CharityAnnouncements.Message teaser = ReadinessAccess.notification(context, news, true);
        assertEquals(news.id, teaser.id);
        assertTrue(teaser.alert);
        assertEquals(4, teaser.alertLevel);
        assertEquals(ReadinessAccess.LOCKED_TITLE, teaser.title);
        assertFalse(teaser.text.contains("متن خبر"));
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // Posted with the message id as tag and the announcements' notification id, the same pair
        // the clearing step has to match.
        manager.notify(news.id, CharityAnnouncements.NOTIFICATION_ID,
                new Notification.Builder(context, "test").setSmallIcon(R.drawable.urgent_status).build());
        // While the member is still locked, clearing leaves the notification in place.
        ReadinessAccess.clearLockedActive(context, ledger);
        assertEquals(1, Shadows.shadowOf(manager).size());

        // The choice counts once both missions are done.
        IndividualParticipation.join(context, ledger, null);
        IndividualParticipation.outreach(context, ledger, "print");
        IndividualParticipation.pledge(context, ledger, 0);
        ReadinessAccess.choose(context, ledger, true);
        assertTrue(ReadinessAccess.allowed(context, ledger));
        assertEquals(0, Shadows.shadowOf(manager).size());
        // Called with false, the message comes back unchanged.
        assertEquals(news, ReadinessAccess.notification(context, news, false));
        Ledger other = new Ledger(context);
        other.me = "member-b";
        // Access is kept per member: another ledger for member-b is still refused.
        assertFalse(ReadinessAccess.allowed(context, other));
        // Choosing false takes the access back again.
        ReadinessAccess.choose(context, ledger, false);
        assertFalse(ReadinessAccess.allowed(context, ledger));
    }

    /** A server holding one record per source, that can drop a send or its reply once. */
    private static final class Server implements UiTextResetPlan.Environment {
        /**
         * A TreeMap keeps sources sorted, so snapshots list them in a stable order between runs.
         */
        final Map<String, UiTextResetPlan.Record> records = new TreeMap<>();
        /**
         * Every publish key is recorded, including those of refused and failed sends, so the tests
         * can count sends and compare their keys.
         */
        final List<String> keys = new ArrayList<>();
        /**
         * Counts down once per publish that passes the revision check; the call that finds it at 0
         * fails, and the default -1 never reaches 0.
         */
        int failAt = -1;
        /**
         * Decides whether the failing send is stored before it throws: false drops the send, true
         * stores it and loses the reply.
         */
        boolean landed;

        void put(String source, String value, long revision) {
            records.put(source, new UiTextResetPlan.Record(source, value, revision, "id", null));
        }

        String value(String source) {
            return records.get(source).value;
        }

        @Override public boolean active() { return true; }
        @Override public Map<String, UiTextResetPlan.Record> snapshot(boolean refresh) {
            // A copy, so the plan can never change the server's records through a snapshot.
            return new TreeMap<>(records);
        }
        @Override public boolean eligible(String source) { return UiTextReset.editable(source); }
        @Override public String fallback(String source) throws Exception {
            return UiTextReset.defaultValue(source);
        }
        @Override public Set<String> resetSources() { return UiTextOriginal.resetSources(false); }
        @Override public String resetValue(String source, String baseline) {
            return UiTextOriginal.target(source, baseline, false);
        }
        @Override public String fallbackSnapshot(Map<String, UiTextResetPlan.Record> current,
                                                 String source) throws Exception {
            return UiTextOriginal.fallbackSnapshot(current, source,
                    UiTextReset.defaultValue(source), false);
        }
        @Override public UiTextResetPlan.Record verify(JSONObject envelope) {
            throw new UnsupportedOperationException();
        }
        @Override public UiTextResetPlan.Record publish(String source, String value, long expected,
                                                          String key) throws Exception {
            keys.add(key);
            UiTextResetPlan.Record old = records.get(source);
            // The expected revision must equal the stored one, or 0 for a source with no record; a
            // conflict throws before failAt is touched.
            if ((old == null ? 0L : old.revision) != expected) throw new IOException("conflict");
            // Post-decrement: with failAt 1 the first call reads 1 and passes, the second reads 0
            // and fails, and later calls read negative values.
            boolean fail = failAt-- == 0;
            if (fail && !landed) throw new IOException("offline");
            // A landed send gets revision expected + 1, exactly like a normal one.
            put(source, value, expected + 1);
            if (fail) throw new IOException("reply lost");
            return records.get(source);
        }
        @Override public void validate(Map<String, String> edits) throws Exception {
            for (Map.Entry<String, String> edit : edits.entrySet())
                UiTextUpdates.validate(edit.getKey(), edit.getValue());
        }
    }

    private static final class Journal implements UiTextResetPlan.Store {
        /**
         * One in-memory string that one plan writes and the next plan reads, standing for progress
         * kept between runs.
         */
        String payload;
        @Override public String read() { return payload; }
        @Override public void write(String value) { payload = value; }
    }

    private static final String TEXT = "سلام به همه";
    private static final String TEMPLATE = "{اعضا} از {ظرفیت} نفر";
    private static final String STEP = PdfFlyerCopy.source("front.step1.number");
    private static final String SIZE = UiFontUpdates.source(TEXT);

    /**
     * Each source starts edited, at revision 2, 1, 1 and 3, so a reset has to publish every one of
     * them at its own revision.
     */
    private static Server edited() {
        Server server = new Server();
        server.put(TEXT, "درود", 2);
        server.put(TEMPLATE, "{اعضا} نفر از {ظرفیت}", 1);
        server.put(STEP, "۵", 1);
        server.put(SIZE, "14", 3);
        return server;
    }

    private static UiTextResetPlan engine(Journal journal, Server server) throws Exception {
        Map<String, UiTextResetPlan.Record> approved = new TreeMap<>();
        // The approved baseline pins the size at "0", which is the value the reset gives it.
        approved.put(SIZE, new UiTextResetPlan.Record(SIZE, "0", 1, "approved", null));
        return new UiTextResetPlan(journal, server,
                new UiTextResetPlan.Baseline("sha", approved));
    }

    @Test public void resetTurnsTextsIntoThePhraseAndUndoBringsThemBack() throws Exception {
        Server server = edited();
        Journal journal = new Journal();
        UiTextResetPlan reset = engine(journal, server);
        assertTrue(reset.prepareReset());
        List<Integer> done = new ArrayList<>();
        reset.run(false, status -> done.add(status.done));
        // Five publishes, one each for the text, template, step, size and marker, report 1 to 5,
        // and one more report follows at 5.
        assertEquals(List.of(1, 2, 3, 4, 5, 5), done);
        assertEquals(PHRASE, server.value(TEXT));
        // A template resets to the phrase followed by its placeholders, so the template rules
        // still hold after the reset.
        assertEquals(PHRASE + " {اعضا} {ظرفیت}", server.value(TEMPLATE));
        assertEquals("۱", server.value(STEP));
        assertEquals("0", server.value(SIZE));
        assertEquals("1", server.value(UiTextOriginal.MARKER));
        UiTextResetPlan.Status status = reset.status();
        assertFalse(status.pending);
        assertEquals("RESET", status.mode);
        assertTrue(status.canUndo);
        // Nothing left to reset: the backup of the last reset stays.
        assertFalse(engine(journal, server).prepareReset());

        UiTextResetPlan undo = engine(journal, server);
        assertTrue(undo.prepareUndo());
        try {
            // While an undo is prepared, preparing a reset throws IOException.
            undo.prepareReset();
            fail("reset while an undo is pending");
        } catch (IOException expected) {
            // refused
        }
        undo.run(false, ignored -> { });
        assertEquals("درود", server.value(TEXT));
        assertEquals("{اعضا} نفر از {ظرفیت}", server.value(TEMPLATE));
        assertEquals("۵", server.value(STEP));
        assertEquals("14", server.value(SIZE));
        // Undo restores each edited value and empties the marker.
        assertEquals("", server.value(UiTextOriginal.MARKER));
        assertEquals("UNDONE", undo.status().mode);
        assertFalse(undo.status().canUndo);
    }

    @Test public void anInterruptedRunContinuesWithoutSendingTwice() throws Exception {
        Server server = edited();
        Journal journal = new Journal();
        UiTextResetPlan first = engine(journal, server);
        first.prepareReset();
        // The first send passes and the second is dropped without being stored, so the run throws
        // after one item.
        server.failAt = 1;
        try {
            first.run(false, ignored -> { });
            fail("ran through a dropped send");
        } catch (IOException expected) {
            // kept for the next run
        }
        UiTextResetPlan second = engine(journal, server);
        // A new plan reads the pending run from the journal, with one item done.
        assertTrue(second.status().pending);
        assertEquals(1, second.status().done);
        assertTrue(second.prepareReset());
        // This time the send lands but its reply is lost; the recheck finds it done.
        server.failAt = 1;
        server.landed = true;
        try {
            // In this run the first send is the resend of the dropped item, and the second lands
            // while its reply is lost.
            second.run(true, ignored -> { });
            fail("ran through a lost reply");
        } catch (IOException expected) {
            // kept for the next run
        }
        UiTextResetPlan third = engine(journal, server);
        third.prepareReset();
        // The third run finds the landed item already stored and sends only the last two.
        third.run(true, ignored -> { });
        assertFalse(third.status().pending);
        assertEquals(5, third.status().done);
        // The dropped send was resent under its key, and no landed send was sent again.
        assertEquals(server.keys.get(1), server.keys.get(2));
        assertEquals(6, server.keys.size());
        assertEquals(PHRASE, server.value(TEXT));
    }

    @Test public void arabicSourcesAndEditorFormsRoundTrip() {
        String source = "{کل همراهان} همراه";
        String arabic = ArControl.source(source);
        // The Arabic form of a source is in the Arabic namespace and is a text source, not a font
        // source.
        assertTrue(ArControl.namespace(arabic) && ArControl.text(arabic) && !ArControl.font(arabic));
        // canonical gives back the Persian source, and source() applied to an Arabic form leaves
        // it as it is.
        assertEquals(source, ArControl.canonical(arabic));
        assertEquals(arabic, ArControl.source(arabic));
        String font = ArControl.fontSource(arabic);
        assertTrue(ArControl.font(font) && !ArControl.text(font));
        assertEquals(font, ArControl.source(font));
        // A plain font source stays the same under canonical and is outside the Arabic namespace.
        assertEquals(UiFontUpdates.source(source), ArControl.canonical(UiFontUpdates.source(source)));
        assertFalse(ArControl.namespace(UiFontUpdates.source(source)));

        String value = "{کل همراهان} مشارك\nحتى الآن";
        // The editor's display form differs from the stored value, and editorCanonical restores it
        // exactly.
        assertNotEquals(value, ArControl.editorDisplay(value));
        assertEquals(value, ArControl.editorCanonical(ArControl.editorDisplay(value)));
        // A leading U+200F right-to-left mark is dropped and CRLF becomes LF, so pasted text maps
        // to the stored value.
        assertEquals(value, ArControl.editorCanonical("\u200f{کل همراهان} مشارك\r\nحتى الآن"));
    }

    @Test public void arabicQuranDefaults() {
        // The meaning source of stage 1 has an empty default, while the verse source of stage 5
        // defaults to the first verse text for that stage.
        assertEquals("", ArabicQuranDefaults.defaultForSource(QuranVerses.meaningSourceForStage(1)));
        assertEquals(QuranVerses.initial(5),
                ArabicQuranDefaults.defaultForSource(QuranVerses.sourceForStage(5)));
    }

    @Test public void theBrandIsShownOnceAndOnlyForTheFormerName() {
        // The former name is replaced by AppBrand.NAME once; displaying the result again changes
        // nothing.
        String shown = AppBrand.display("دعوت به زنجیرهٔ اتحاد");
        assertEquals("دعوت به " + AppBrand.NAME, shown);
        assertEquals(shown, AppBrand.display(shown));
        // A different phrase, written with U+0654, is returned unchanged.
        assertEquals("زنجیره\u0654 اتصال", AppBrand.display("زنجیره\u0654 اتصال"));
    }

    @Test public void anUntranslatedDraftIsNotPublished() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        EditText input = new EditText(activity);
        // The supplier returns true, and the Persian text is the draft to translate; 200 is passed
        // as it stands.
        OptionalDraftTranslation draft = new OptionalDraftTranslation(activity, input,
                () -> true, "متن فارسی", 200);
        // Ready at first; after the button at child index 1 copies the Persian text in, it is not
        // ready until the field is changed to other text.
        assertTrue(draft.readyToPublish());
        Button insert = (Button) draft.getChildAt(1);
        insert.performClick();
        assertEquals("متن فارسی", input.getText().toString());
        assertFalse(draft.readyToPublish());
        input.setText("نص عربي");
        assertTrue(draft.readyToPublish());
    }
}
