/*
 * Holds one team member's values as passed to its constructors and returns them unchanged from the
 * getters. Members sort by key under the default locale's collation and then by type, while
 * equality and hash code use the key alone.
 */
package com.pridedor.team.service.member;

import com.atlassian.jira.user.ApplicationUser;
import com.pridedor.platform.api.user.TempoUser;
import com.pridedor.platform.jira.user.JiraUserUtils;
import com.pridedor.team.api.member.TeamMember;
import com.pridedor.team.api.member.TeamMembership;

import java.net.URI;
import java.text.Collator;
import java.util.Comparator;
import java.util.Objects;

public class TeamMemberInfoImpl implements TeamMemberInfo {
    private int membershipId;
    private TeamMember.Type type;
    private String key;
    private TempoUser user;
    private URI avatar;
    private TeamMembership membership;
    private boolean lead;

    /**
     * Leaves membership id 0, lead false, and user, avatar and membership null.
     */
    public TeamMemberInfoImpl(TeamMember.Type type, String key) {
        this.type = type;
        this.key = key;
    }

    public TeamMemberInfoImpl(int membershipId, TeamMember.Type type, String key, TempoUser user, URI avatar, boolean lead, TeamMembership membership) {
        this(type, key);
        this.membershipId = membershipId;
        this.user = user;
        this.avatar = avatar;
        this.lead = lead;
        this.membership = membership;
    }

    @Override
    public TeamMember.Type getType() {
        return type;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public boolean isLead() {
        return lead;
    }

    @Override
    public URI getAvatar() {
        return avatar;
    }

    @Override
    public TempoUser getTempoUser() {
        return user;
    }

    @Override
    @Deprecated
    public ApplicationUser getUser() {
        // Converts the stored TempoUser on every call rather than keeping a Jira user.
        return JiraUserUtils.toApplicationUser(getTempoUser());
    }

    @Override
    public int getMembershipId() {
        return membershipId;
    }

    @Override
    public TeamMembership getMembership() {
        return membership;
    }

    /**
     * Members with the same key are ordered by the declaration order of the TeamMember.Type
     * constants, a member without a type first.
     */
    @Override
    public int compareTo(TeamMemberInfo teamMemberInfo) {
        // Null keys sort before any non-null key; if both keys are null or collate as equal, the
        // type decides.
        int comparison = compareWithNull(key, teamMemberInfo.getKey());
        if (comparison != 0)
            return comparison;
        return Comparator.nullsFirst(Comparator.<TeamMember.Type>naturalOrder()).compare(type, teamMemberInfo.getType());
    }

    /**
     * Null-safe order with null first: (null, null) gives 0, ("a", null) gives 1, (null, "a")
     * gives -1. Two non-null strings go to a Collator for the JVM's default locale, so under an
     * English locale "anna" sorts before "Bob", unlike String.compareTo.
     */
    public static int compareWithNull(String s1, String s2) {
        if (s1 == null && s2 == null)
            return 0;
        if (s1 != null && s2 == null)
            return 1;
        if (s1 == null)
            return -1;
        return Collator.getInstance().compare(s1, s2);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof TeamMemberInfoImpl)) return false;

        TeamMemberInfoImpl that = (TeamMemberInfoImpl) o;

        // Only the key counts, so two members with the same key but different type or membership
        // id are equal.
        if (!Objects.equals(key, that.key)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(key);
    }
}
