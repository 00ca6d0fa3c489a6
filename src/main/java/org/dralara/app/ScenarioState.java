/*
 * Holds one editable sample group for the scenario lab: its members with their invitation, pledge,
 * vote and payment fields, plus ballot, stage and display settings. load reads the JSON string
 * under "sample" in the "scenario-lab" preferences, and decode rebuilds it strictly, rejecting any
 * missing or extra key, wrong type or out-of-range value. save writes encode's output back. stage
 * derives the current stage from the member fields unless forcedStage overrides it. preset and
 * resize rewrite the data into a consistent shape, always keeping "member-1" and clearing
 * references to removed members.
 */
package org.dralara.app;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** The editable sample group of the scenario lab, stored and exchanged as JSON. */
final class ScenarioState {
    static final String OWN = "member-1";
    List<Member> members = new ArrayList<>();
    /**
     * Upper bound on the member count; decode and resize hold it to 1..100.
     */
    int capacity = 10;
    /** 0 = derived from the data, otherwise 1..6. */
    int forcedStage;
    /**
     * Set by prepareCapacityChoice and cleared by preset.
     */
    boolean capacityChoice;
    String title = "گروه نمونه";
    /** Background index 0..4. */
    int background;
    boolean animate = true;
    boolean automaticStats = true;
    /**
     * Ordered, duplicate-free member ids; empty means any member may receive a vote, as setVote
     * shows.
     */
    Set<String> votingCandidates = new LinkedHashSet<>();
    /** Epoch ms when the ballot started, 0 = none. */
    long votingStarted;
    boolean votingClosed;
    /**
     * decode accepts 0..1000; resetVoting sets it to 0.
     */
    int ballotRound;
    /** Member id of the amin, "" = none. */
    String amin = "";
    boolean aminComplete;
    /** Epoch ms when collection started. */
    long collectionStarted;
    /**
     * finalAmin and finalCharity must both be true for stage 6.
     */
    boolean finalAmin;
    boolean finalCharity;
    String notice = "";
    /**
     * The national figures are shown instead of the computed ones only when automaticStats is
     * false.
     */
    long nationalGroups;
    long nationalMembers;
    long nationalActual;
    long nationalPotential;

    /** The default sample: a group of 10 with only its own member, "member-1". */
    ScenarioState() {
        Member own = new Member();
        own.id = OWN;
        own.name = "شما";
        members.add(own);
    }

    /** Loads the lab's stored sample, or the default. */
    static ScenarioState load(Context context) throws Exception {
        String stored = context.getSharedPreferences("scenario-lab", Context.MODE_PRIVATE)
                .getString("sample", "");
        // An empty string means nothing was saved; a stored string that fails decode throws
        // instead of falling back to the default.
        return stored.isEmpty() ? new ScenarioState() : decode(new JSONObject(stored));
    }

    private static IllegalArgumentException invalid(String key) {
        return new IllegalArgumentException("مقدار «" + key + "» در نمونه معتبر نیست.");
    }

    /**
     * Demands the exact key set regardless of order: a missing key and an unexpected extra key
     * both fail.
     */
    private static void keys(JSONObject json, String... names) {
        Set<String> found = new HashSet<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) found.add(keys.next());
        if (!found.equals(new HashSet<>(Arrays.asList(names)))) {
            throw new IllegalArgumentException("ساختار نمونه معتبر نیست.");
        }
    }

    private static long number(JSONObject json, String key, long min, long max) {
        Object value = json.opt(key);
        // Only Integer or Long values pass, so 1.5, a numeric string or true is refused; both
        // bounds are inclusive.
        if (!(value instanceof Integer || value instanceof Long)
                || ((Number) value).longValue() < min || ((Number) value).longValue() > max) {
            throw invalid(key);
        }
        return ((Number) value).longValue();
    }

    private static boolean flag(JSONObject json, String key) {
        // A string such as "true" is refused here, though optBoolean on its own would coerce it.
        if (!(json.opt(key) instanceof Boolean)) throw invalid(key);
        return json.optBoolean(key);
    }

    private static String text(JSONObject json, String key, int min, int max) {
        Object value = json.opt(key);
        // The length counts UTF-16 chars, not code points.
        if (!(value instanceof String) || ((String) value).length() < min
                || ((String) value).length() > max) {
            throw invalid(key);
        }
        return (String) value;
    }

    /** Member ids, "" allowed when empty is true. */
    private String reference(JSONObject json, String key, boolean empty) {
        String id = text(json, key, 0, 12);
        // An empty id passes only when empty is allowed; a non-empty id must match a member
        // already in this state, so references can be read only after every member is added.
        if (id.isEmpty() ? !empty : find(id) == null) throw invalid(key);
        return id;
    }

    /** Strictly parses and validates an encoded sample. */
    static ScenarioState decode(JSONObject json) throws Exception {
        keys(json, "v", "members", "capacity", "forcedStage", "capacityChoice", "title",
                "background", "animate", "automaticStats", "votingCandidates", "votingStarted",
                "votingClosed", "ballotRound", "amin", "aminComplete", "collectionStarted",
                "finalAmin", "finalCharity", "notice", "nationalGroups", "nationalMembers",
                "nationalActual", "nationalPotential");
        // The version must be exactly 1.
        number(json, "v", 1, 1);
        ScenarioState state = new ScenarioState();
        // Drops the default own member so that only decoded members remain.
        state.members.clear();
        // Capacity is read first because it bounds the member count below.
        state.capacity = (int) number(json, "capacity", 1, 100);
        JSONArray list = json.optJSONArray("members");
        if (list == null || list.length() < 1 || list.length() > state.capacity) {
            throw invalid("members");
        }
        for (int index = 0; index < list.length(); index++) {
            JSONObject item = list.optJSONObject(index);
            if (item == null) throw invalid("members");
            keys(item, "id", "name", "invited", "overdue", "helper", "pledgeSet", "cents",
                    "voteFor", "paid", "announcedCents", "receiptCents");
            Member member = new Member();
            member.id = text(item, "id", 8, 10);
            // Length 8..10 together with the pattern admits member-1 through member-999 with no
            // leading zero; find refuses a duplicate id.
            if (!member.id.matches("member-[1-9][0-9]?[0-9]?") || state.find(member.id) != null) {
                throw invalid("id");
            }
            member.name = text(item, "name", 1, 60);
            member.invited = flag(item, "invited");
            member.overdue = flag(item, "overdue");
            member.pledgeSet = flag(item, "pledgeSet");
            member.cents = number(item, "cents", 0, 1_000_000_000_000L);
            member.paid = flag(item, "paid");
            member.announcedCents = number(item, "announcedCents", -1, 1_000_000_000_000L);
            member.receiptCents = number(item, "receiptCents", -1, 1_000_000_000_000L);
            state.members.add(member);
        }
        // The own member must be among the decoded ones, though not necessarily first.
        if (state.find(OWN) == null) throw invalid("members");
        // References are read once every member is known.
        for (int index = 0; index < list.length(); index++) {
            // Member positions match list positions because members were appended in list order.
            Member member = state.members.get(index);
            member.helper = state.reference(list.getJSONObject(index), "helper", true);
            member.voteFor = state.reference(list.getJSONObject(index), "voteFor", true);
            // A member cannot be its own helper, though voteFor may name the voter itself.
            if (member.helper.equals(member.id)) throw invalid("helper");
        }
        state.forcedStage = (int) number(json, "forcedStage", 0, 6);
        state.capacityChoice = flag(json, "capacityChoice");
        state.title = text(json, "title", 1, 80);
        state.background = (int) number(json, "background", 0, 4);
        state.animate = flag(json, "animate");
        state.automaticStats = flag(json, "automaticStats");
        JSONArray candidates = json.optJSONArray("votingCandidates");
        if (candidates == null || candidates.length() > state.members.size()) {
            throw invalid("votingCandidates");
        }
        for (int index = 0; index < candidates.length(); index++) {
            Object id = candidates.get(index);
            // add returns false for a repeat, so a duplicate candidate id is refused.
            if (!(id instanceof String) || state.find((String) id) == null
                    || !state.votingCandidates.add((String) id)) {
                throw invalid("votingCandidates");
            }
        }
        state.votingStarted = number(json, "votingStarted", 0, Long.MAX_VALUE);
        state.votingClosed = flag(json, "votingClosed");
        state.ballotRound = (int) number(json, "ballotRound", 0, 1000);
        // amin may be "" or any member id.
        state.amin = state.reference(json, "amin", true);
        state.aminComplete = flag(json, "aminComplete");
        state.collectionStarted = number(json, "collectionStarted", 0, Long.MAX_VALUE);
        state.finalAmin = flag(json, "finalAmin");
        state.finalCharity = flag(json, "finalCharity");
        state.notice = text(json, "notice", 0, 1000);
        state.nationalGroups = number(json, "nationalGroups", 0, 1_000_000_000L);
        state.nationalMembers = number(json, "nationalMembers", 0, 1_000_000_000L);
        state.nationalActual = number(json, "nationalActual", 0, 100_000_000_000_000L);
        state.nationalPotential = number(json, "nationalPotential", 0, 100_000_000_000_000L);
        return state;
    }

    /** Trims value and caps it at maxChars characters. */
    static String limited(String value, int maxChars) {
        // null becomes "". Trimming happens before the cap, so "  abc  " with maxChars 2 gives
        // "ab".
        String trimmed = value == null ? "" : value.trim();
        return trimmed.length() > maxChars ? trimmed.substring(0, maxChars) : trimmed;
    }

    /** Returns value when 0 <= value <= max, otherwise throws. */
    static long bounded(long value, long max) {
        if (value < 0 || value > max) {
            throw new IllegalArgumentException("Value out of range: " + value);
        }
        return value;
    }

    /** The full serialisation; decode(encode()) round-trips. */
    JSONObject encode() throws JSONException {
        // Every key that decode requires is written here, so a new field must be added to both
        // this list and decode's key lists.
        JSONArray list = new JSONArray();
        for (Member member : members) {
            list.put(Ledger.obj("id", member.id, "name", member.name, "invited", member.invited,
                    "overdue", member.overdue, "helper", member.helper,
                    "pledgeSet", member.pledgeSet, "cents", member.cents,
                    "voteFor", member.voteFor, "paid", member.paid,
                    "announcedCents", member.announcedCents, "receiptCents", member.receiptCents));
        }
        return Ledger.obj("v", 1, "members", list, "capacity", capacity,
                "forcedStage", forcedStage, "capacityChoice", capacityChoice, "title", title,
                "background", background, "animate", animate, "automaticStats", automaticStats,
                "votingCandidates", new JSONArray(votingCandidates),
                "votingStarted", votingStarted, "votingClosed", votingClosed,
                "ballotRound", ballotRound, "amin", amin, "aminComplete", aminComplete,
                "collectionStarted", collectionStarted, "finalAmin", finalAmin,
                "finalCharity", finalCharity, "notice", notice,
                "nationalGroups", nationalGroups, "nationalMembers", nationalMembers,
                "nationalActual", nationalActual, "nationalPotential", nationalPotential);
    }

    /** Persists this sample as the lab's stored sample. */
    void save(Context context) {
        try {
            // apply writes in the background and reports no write failure; a JSONException from
            // encode becomes an unchecked IllegalStateException.
            context.getSharedPreferences("scenario-lab", Context.MODE_PRIVATE).edit()
                    .putString("sample", encode().toString()).apply();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The effective stage: forcedStage when set, otherwise 1 until the group is full, 2 until
     * every invitation succeeded, 3 until every member answered the pledge, 4 until the amin
     * confirmed full receipt, 5 until both final deliveries are confirmed, then 6.
     */
    int stage() {
        // With capacity 10, all 10 members invited and 9 with pledgeSet, the result is 3; the
        // group counts as full once members.size() reaches capacity.
        if (forcedStage > 0) return forcedStage;
        if (members.size() < capacity) return 1;
        if (successful() < members.size()) return 2;
        if (responses() < members.size()) return 3;
        if (!aminComplete) return 4;
        return finalAmin && finalCharity ? 6 : 5;
    }

    /** The own member, "member-1". */
    Member own() {
        return find(OWN);
    }

    /** Number of uninvited members whose helper is the own member. */
    int ownAssignments() {
        int count = 0;
        for (Member member : members) {
            // Only uninvited members count, so an assignment drops out of the count once its
            // member is invited.
            if (!member.invited && OWN.equals(member.helper)) count++;
        }
        return count;
    }

    /** Ids of members not yet invited, in member order. */
    List<String> pending() {
        List<String> ids = new ArrayList<>();
        for (Member member : members) {
            if (!member.invited) ids.add(member.id);
        }
        return ids;
    }

    /** Member id to name, in member order. */
    Map<String, String> names() {
        Map<String, String> names = new LinkedHashMap<>();
        for (Member member : members) names.put(member.id, member.name);
        return names;
    }

    /** Member id to helper id, "" = none. */
    Map<String, String> helpers() {
        Map<String, String> helpers = new LinkedHashMap<>();
        for (Member member : members) helpers.put(member.id, member.helper);
        return helpers;
    }

    /** Number of invited members. */
    int successful() {
        // Derived from pending, so each call rebuilds that list.
        return members.size() - pending().size();
    }

    /** Number of members with a pledge set. */
    int responses() {
        int count = 0;
        for (Member member : members) {
            if (member.pledgeSet) count++;
        }
        return count;
    }

    /** Number of members who voted. */
    int votes() {
        int count = 0;
        for (Member member : members) {
            if (!member.voteFor.isEmpty()) count++;
        }
        return count;
    }

    /** The member with id, or null. */
    Member find(String id) {
        for (Member member : members) {
            if (member.id.equals(id)) return member;
        }
        return null;
    }

    /** Sum of the receipt cents of paid members. */
    long paidTotal() {
        long total = 0;
        for (Member member : members) {
            // A receiptCents of -1 or 0 adds nothing, even for a paid member.
            if (member.paid && member.receiptCents > 0) total += member.receiptCents;
        }
        return total;
    }

    /** Sum of the cents of members with a pledge set and not yet delivered. */
    private long pledgedTotal() {
        long total = 0;
        for (Member member : members) {
            // Counts pledged cents, not receipts, and skips paid members, so a delivered pledge
            // moves from the potential total to the actual one.
            if (member.pledgeSet && !member.paid) total += member.cents;
        }
        return total;
    }

    /**
     * Rewrites the data so the sample naturally enters stage: earlier stages done, this one and
     * the later ones not. Stage 1 starts a new round with the group not yet full.
     */
    void preset(int stage) {
        // Flags for earlier stages are set and later ones cleared; preset(4) invites everyone and
        // sets every pledge but leaves amin empty and aminComplete false, so stage() returns 4.
        if (stage < 1 || stage > 6) throw new IllegalArgumentException("مرحله نامعتبر است.");
        capacityChoice = false;
        forcedStage = 0;
        // Stage 1 needs room for a group that is not full, so capacity 1 is raised to 2.
        if (stage == 1 && capacity < 2) capacity = 2;
        // Later stages fill the group to capacity, while stage 1 keeps at most capacity - 1
        // members: capacity 10 with 10 members shrinks to 9, and 3 members stay 3.
        resize(capacity, stage > 1 ? capacity : Math.min(members.size(), capacity - 1));
        // Votes and the ballot are cleared for every stage.
        resetVoting();
        // From stage 5 on, the own member is the amin and collection counts as complete.
        amin = stage > 4 ? OWN : "";
        aminComplete = stage > 4;
        collectionStarted = 0;
        finalAmin = stage > 5;
        finalCharity = stage > 5;
        for (Member member : members) {
            member.invited = stage > 2;
            member.overdue = false;
            member.helper = "";
            member.pledgeSet = stage > 3;
            member.paid = stage > 4;
            // Past stage 4 each pledge counts as fully announced and received; otherwise -1 marks
            // none.
            member.announcedCents = stage > 4 ? member.cents : -1;
            member.receiptCents = stage > 4 ? member.cents : -1;
        }
    }

    /**
     * Sets the capacity (1..100) and grows or shrinks the members (1..capacity), never removing
     * the own member; references to removed members are cleared.
     */
    void resize(int capacity, int memberCount) {
        if (capacity < 1 || capacity > 100) {
            throw new IllegalArgumentException("ظرفیت باید بین ۱ و ۱۰۰ باشد.");
        }
        if (memberCount < 1 || memberCount > capacity) {
            throw new IllegalArgumentException("تعداد اعضا باید بین ۱ و ظرفیت گروه باشد.");
        }
        this.capacity = capacity;
        // Removes members from the end backwards, skipping member-1, until the count fits; members
        // 1, 2, 3, 4 shrunk to 2 keep member-1 and member-2.
        for (int index = members.size() - 1; index >= 0 && members.size() > memberCount; index--) {
            if (!OWN.equals(members.get(index).id)) members.remove(index);
        }
        // Fills the lowest unused numbers from 2 upward, so with members 1, 2 and 4, growing to 4
        // adds member-3.
        for (int number = 2; members.size() < memberCount; number++) {
            if (find("member-" + number) != null) continue;
            Member member = new Member();
            member.id = "member-" + number;
            member.name = "عضو " + CommunityJourneyScreen.persian(number);
            members.add(member);
        }
        // names() builds a fresh map, so this key set is a snapshot of the surviving ids;
        // references to removed members become "" or leave the candidate set.
        Set<String> ids = names().keySet();
        for (Member member : members) {
            if (!ids.contains(member.helper)) member.helper = "";
            if (!ids.contains(member.voteFor)) member.voteFor = "";
        }
        votingCandidates.retainAll(ids);
        if (!ids.contains(amin)) amin = "";
    }

    void setAllInvited(boolean invited) {
        for (Member member : members) {
            member.invited = invited;
            // Inviting clears overdue; clearing invitations leaves overdue as it was.
            if (invited) member.overdue = false;
        }
    }

    /** Assigns one uninvited other member to the own member. */
    void assignToMe() {
        for (Member member : members) {
            // Takes the first uninvited other member, in member order, not already assigned to the
            // own member, even one whose helper is someone else.
            if (!OWN.equals(member.id) && !member.invited && !OWN.equals(member.helper)) {
                member.helper = OWN;
                return;
            }
        }
        throw new IllegalArgumentException("دعوت ناتمام دیگری برای واگذاری نمانده است.");
    }

    /** Records voter's vote for candidateId; "" clears it. */
    void setVote(Member voter, String candidateId) {
        // A non-empty id must be a member and, when candidates are listed, one of them; an empty
        // candidate set accepts any member. The ballot state is not consulted, so a vote can be
        // set with no ballot running.
        if (!candidateId.isEmpty() && (find(candidateId) == null
                || !votingCandidates.isEmpty() && !votingCandidates.contains(candidateId))) {
            throw new IllegalArgumentException("نامزد انتخاب‌شده در این رأی‌گیری نیست.");
        }
        voter.voteFor = candidateId;
    }

    /** Starts a ballot at now unless one is running. */
    void ensureVoting(long now) {
        // A running ballot keeps its start time; a new one starts when none has started (0) or the
        // last one closed.
        if (votingStarted == 0 || votingClosed) {
            votingStarted = now;
            votingClosed = false;
        }
    }

    /** Clears the votes and the ballot; every member is a candidate again. */
    void resetVoting() {
        for (Member member : members) member.voteFor = "";
        votingCandidates.clear();
        votingStarted = 0;
        votingClosed = false;
        ballotRound = 0;
    }

    /** Prepares the capacity-selection sample: a new group with only its own member. */
    void prepareCapacityChoice() {
        // preset(1) can leave several members; resize then trims the group to member-1 alone.
        preset(1);
        resize(capacity, 1);
        capacityChoice = true;
    }

    /**
     * With automaticStats on, this and the following displayed figures come from this single
     * sample group; otherwise the stored national fields are shown.
     */
    long displayedGroups() {
        return automaticStats ? 1 : nationalGroups;
    }

    long displayedMembers() {
        return automaticStats ? members.size() : nationalMembers;
    }

    /** Cents actually delivered, as displayed. */
    long displayedActual() {
        return automaticStats ? paidTotal() : nationalActual;
    }

    /** Cents pledged and not yet delivered, as displayed. */
    long displayedPotential() {
        return automaticStats ? pledgedTotal() : nationalPotential;
    }

    /** One member of the sample group. */
    static final class Member {
        /** "member-N". */
        String id = "";
        String name = "";
        boolean invited;
        boolean overdue;
        /** Id of the member responsible for inviting this one, "" = not assigned. */
        String helper = "";
        boolean pledgeSet;
        /**
         * The pledged amount in cents; decode accepts 0..1_000_000_000_000.
         */
        long cents;
        /** Candidate id, "" = no vote. */
        String voteFor = "";
        boolean paid;
        /** -1 = not announced. */
        long announcedCents = -1;
        /** -1 = none. */
        long receiptCents = -1;
    }
}
