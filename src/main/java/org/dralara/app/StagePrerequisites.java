/*
 * Builds the multi-line Persian text for a locked stage. Each prerequisite gets one line with a
 * tick or an open circle, and higher stages add more conditions.
 */
package org.dralara.app;

/** Explains what a group must do before a locked stage opens. */
final class StagePrerequisites {
    private StagePrerequisites() {
    }

    /**
     * Lists, in the order the group meets them, the conditions that open stage: a full group, a
     * successful leader invitation from every member, a response from every member, then the
     * elected amin. Each line shows its count against its target and is ticked once met, as
     * GuidedJourneyScreen's lockReason reports the first unmet one.
     */
    static String explanation(Ledger.Group group, int stage) {
        if (stage <= 1) return "این قدم از ابتدا باز است.";
        // The title comes from the stage's page, so stage 4 shows the title of page 4, which is
        // also stage 5's title.
        StringBuilder text = new StringBuilder("قدم «")
                .append(StageLabels.TITLES[StageLabels.number(stage) - 1])
                .append("» پس از این شرط‌ها باز می‌شود:");
        line(text, "گروه کامل شود", group.members.size(), group.capacity, "عضو");
        // Conditions add up: stage 2 lists only the full group, stage 3 adds invitations, stage 4
        // adds responses and stage 5 adds the amin.
        if (stage > 2) line(text, "دعوت سرگروه همهٔ اعضا موفق شود",
                group.invites.size(), group.capacity, "دعوت");
        if (stage > 3) line(text, "همهٔ اعضا نیت پشتیبانی یا پاسخِ بدون کمک مالی را ثبت کنند",
                group.pledges.size(), group.capacity, "پاسخ");
        if (stage > 4) line(text, "اعضا امین گروه را انتخاب کنند", group.amin.isEmpty() ? 0 : 1, 1, "امین");
        return text.append("\nبا کامل‌شدن آخرین شرط، این قدم خودکار باز می‌شود.").toString();
    }

    private static void line(StringBuilder text, String condition, int count, int capacity,
                             String unit) {
        // The shown count is clamped to the target. 7 members of capacity 5 read "5 از 5" with a
        // tick, while 3 read "3 از 5" with an open circle.
        text.append('\n').append(count >= capacity ? "✓ " : "○ ").append(condition).append(": ")
                .append(Math.min(count, capacity)).append(" از ").append(capacity).append(' ')
                .append(unit);
    }
}
