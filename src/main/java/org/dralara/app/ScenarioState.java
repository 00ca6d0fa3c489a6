// SKELETON: signatures only; behaviour follows in wave 2.
package org.dralara.app;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** The editable sample group of the scenario lab, stored and exchanged as JSON. */
final class ScenarioState {
    List<Member> members = new ArrayList<>();
    int capacity;
    /** 0 = derived from the data, otherwise 1..6. */
    int forcedStage;
    boolean capacityChoice;
    String title = "";
    /** Background index 0..4. */
    int background;
    boolean animate;
    boolean automaticStats;
    Set<String> votingCandidates = new LinkedHashSet<>();
    /** Epoch ms when the ballot started, 0 = none. */
    long votingStarted;
    boolean votingClosed;
    int ballotRound;
    /** Member id of the amin, "" = none. */
    String amin = "";
    boolean aminComplete;
    /** Epoch ms when collection started. */
    long collectionStarted;
    boolean finalAmin;
    boolean finalCharity;
    String notice = "";
    long nationalGroups;
    long nationalMembers;
    long nationalActual;
    long nationalPotential;

    /** The default sample; its own member is "member-1". */
    ScenarioState() {
    }

    /** Loads the lab's stored sample, or the default. */
    static ScenarioState load(Context context) throws Exception {
        return null;
    }

    /** Strictly parses and validates an encoded sample. */
    static ScenarioState decode(JSONObject json) throws Exception {
        return null;
    }

    /** Trims value and caps it at maxChars characters. */
    static String limited(String value, int maxChars) {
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
        return new JSONObject();
    }

    /** Persists this sample as the lab's stored sample. */
    void save(Context context) {
    }

    /** The effective stage: forcedStage when set, otherwise derived from the data. */
    int stage() {
        return 0;
    }

    /** The own member, "member-1". */
    Member own() {
        return null;
    }

    /** Number of uninvited members whose helper is the own member. */
    int ownAssignments() {
        return 0;
    }

    /** Ids of members not yet invited, in member order. */
    List<String> pending() {
        return Collections.emptyList();
    }

    /** Member id to name, in member order. */
    Map<String, String> names() {
        return Collections.emptyMap();
    }

    /** Member id to helper id, "" = none. */
    Map<String, String> helpers() {
        return Collections.emptyMap();
    }

    /** Number of invited members. */
    int successful() {
        return 0;
    }

    /** Number of members with a pledge set. */
    int responses() {
        return 0;
    }

    /** Number of members who voted. */
    int votes() {
        return 0;
    }

    /** The member with id, or null. */
    Member find(String id) {
        return null;
    }

    /** Sum of the receipt cents of paid members. */
    long paidTotal() {
        return 0;
    }

    /** Rewrites the data so the sample naturally enters stage. */
    void preset(int stage) {
    }

    /** Sets the capacity and grows or shrinks the members; validates both. */
    void resize(int capacity, int memberCount) {
    }

    void setAllInvited(boolean invited) {
    }

    /** Assigns one uninvited other member to the own member. */
    void assignToMe() {
    }

    /** Records voter's vote for candidateId; "" clears it. */
    void setVote(Member voter, String candidateId) {
    }

    /** Starts a ballot at now unless one is running. */
    void ensureVoting(long now) {
    }

    void resetVoting() {
    }

    /** Prepares the capacity-selection sample. */
    void prepareCapacityChoice() {
    }

    long displayedGroups() {
        return 0;
    }

    long displayedMembers() {
        return 0;
    }

    /** Cents actually delivered, as displayed. */
    long displayedActual() {
        return 0;
    }

    /** Cents pledged, as displayed. */
    long displayedPotential() {
        return 0;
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
