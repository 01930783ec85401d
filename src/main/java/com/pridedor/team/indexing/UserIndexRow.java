/*
 * One row of the user index. It holds a user's identity fields and, when the row stands for a team
 * membership, the team, role, membership id and that membership's date range. Rows are made
 * through the nested Builder; createIndexRow fills one from a TempoUser and an optional
 * SingleMembershipDoc. Once a range passes through withDateRange, withFromDate or withToDate, any
 * missing start or end has been replaced by ABSOLUTE_FIRST_DATE or ABSOLUTE_LAST_DATE, so the
 * row's range has two real dates.
 */
package com.pridedor.team.indexing;

import com.pridedor.core.datetime.range.LocalDateRange;
import com.pridedor.platform.api.user.TempoUser;
import com.pridedor.team.api.indexing.SingleMembershipDoc;

import javax.annotation.Nonnull;

import org.joda.time.LocalDate;

public class UserIndexRow {

    /**
     * Bounds that withAbsolutesIfNull, withFromDate and withToDate put in place of a missing start
     * or end.
     */
    public static final LocalDate ABSOLUTE_FIRST_DATE = LocalDate.parse("1753-01-01");
    public static final LocalDate ABSOLUTE_LAST_DATE = LocalDate.parse("9999-12-31");

    //unique key must start with DEFAULT_USERINDEX_PREFIX as users without team will be at the index start
    public static final String DEFAULT_USERINDEX_PREFIX = "00";

    /**
     * Never set by createIndexRow, so rows made there have id 0 unless withId is called on a
     * builder.
     */
    private long id;
    /**
     * For membership rows this comes from the membership document; otherwise it is
     * DEFAULT_USERINDEX_PREFIX followed by the user key.
     */
    private String uniqueKey;
    private String userKey;
    private String userName;
    private String displayName;
    private boolean isActive;
    private String email;
    /**
     * Role, team and membership id stay null on rows created without a membership.
     */
    private Integer roleId;
    private String roleName;
    private Integer teamId;
    private String teamName;
    private LocalDateRange dateRange;
    private Integer membershipId;

    private UserIndexRow(Builder builder) {
        id = builder.id;
        uniqueKey = builder.uniqueKey;
        userKey = builder.userKey;
        userName = builder.userName;
        displayName = builder.displayName;
        isActive = builder.isActive;
        email = builder.email;
        roleId = builder.roleId;
        roleName = builder.roleName;
        teamId = builder.teamId;
        teamName = builder.teamName;
        dateRange = builder.dateRange;
        membershipId = builder.membershipId;
    }

    public long getId() {
        return id;
    }
    
    public String getUniqueKey() {
        return uniqueKey;
    }

    public String getUserKey() {
        return userKey;
    }

    public String getUserName() {
        return userName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public boolean isActive() {
        return isActive;
    }

    public String getEmail() {
        return email;
    }

    public Integer getRoleId() {
        return roleId;
    }

    public String getRoleName() {
        return roleName;
    }

    public Integer getTeamId() {
        return teamId;
    }

    public String getTeamName() {
        return teamName;
    }

    public LocalDateRange getDateRange() {
        return dateRange;
    }

    public LocalDate getFromDate() {
        return getDateRange().getStartInclusive();
    }

    public LocalDate getToDate() {
        return getDateRange().getEndExclusive();
    }

    public Integer getMembershipId() {
        return membershipId;
    }

    public static class Builder {

        private long id;
        private String uniqueKey;
        private String userKey;
        private String userName;
        private String displayName;
        private boolean isActive;
        private String email;
        private Integer roleId;
        private String roleName;
        private Integer teamId;
        private String teamName;
        /**
         * Default range before any date setter is used. withFromDate and withToDate change one end
         * of the current range, and withDateRange replaces the whole range, so call withDateRange
         * before them.
         */
        private LocalDateRange dateRange = LocalDateRange.unbounded();
        private Integer membershipId;

        public static Builder aUserIndexRow() {
            return new Builder();
        }

        public Builder withId(long id) {
            this.id = id;
            return this;
        }

        public Builder withUniqueKey(String uniqueKey) {
            this.uniqueKey = uniqueKey;
            return this;
        }

        public Builder withUserKey(String userKey) {
            this.userKey = userKey;
            return this;
        }
        
        public Builder withUserName(String userName) {
            this.userName = userName;
            return this;
        }

        public Builder withDisplayName(String displayName) {
            this.displayName = displayName;
            return this;
        }

        public Builder withIsActive(boolean isActive) {
            this.isActive = isActive;
            return this;
        }

        public Builder withEmail(String email) {
            this.email = email;
            return this;
        }

        public Builder withRoleId(Integer roleId) {
            this.roleId = roleId;
            return this;
        }

        public Builder withRoleName(String roleName) {
            this.roleName = roleName;
            return this;
        }

        public Builder withTeamId(Integer teamId) {
            this.teamId = teamId;
            return this;
        }

        public Builder withTeamName(String teamName) {
            this.teamName = teamName;
            return this;
        }

        public Builder withDateRange(LocalDateRange dateRange) {
            this.dateRange = withAbsolutesIfNull(dateRange);
            return this;
        }

        /**
         * A null date sets the start to ABSOLUTE_FIRST_DATE rather than leaving it open; the end
         * is left as it was.
         */
        public Builder withFromDate(LocalDate fromDate) {
            if (fromDate != null) {
                this.dateRange = this.dateRange.withStartInclusive(fromDate);
            } else {
                this.dateRange = this.dateRange.withStartInclusive(ABSOLUTE_FIRST_DATE);
            }

            return this;           
        }

        /**
         * A null date sets the end to ABSOLUTE_LAST_DATE; the start is kept. The end is exclusive,
         * so toDate is the first day not covered.
         */
        public Builder withToDate(LocalDate toDate) {
            if (toDate != null) {
                this.dateRange = this.dateRange.withEndExclusive(toDate);
            } else {
                this.dateRange = this.dateRange.withEndExclusive(ABSOLUTE_LAST_DATE);
            }

            return this;           
        }

        public Builder withMembershipId(Integer membershipId) {
            this.membershipId = membershipId;
            return this;
        }

        public UserIndexRow build() {
            return new UserIndexRow(this);
        }
    }

    /**
     * Returns the range with any null end filled in. A range with a start but no end keeps its
     * start and gets ABSOLUTE_LAST_DATE as its end; a range with neither end gets both absolute
     * dates. Each step uses the range returned by withStartInclusive or withEndExclusive.
     */
    public static LocalDateRange withAbsolutesIfNull(LocalDateRange dateRange) {
        if (dateRange.getStartInclusive() == null) {
            dateRange = dateRange.withStartInclusive(ABSOLUTE_FIRST_DATE);
        }
        if (dateRange.getEndExclusive() == null) {
            dateRange = dateRange.withEndExclusive(ABSOLUTE_LAST_DATE);
        }
        return dateRange;
    }

    public static UserIndexRow createIndexRow(@Nonnull TempoUser user, SingleMembershipDoc membershipDoc) {
        Builder rowBuilder = new Builder()
            .withUserKey(user.getKey())
            .withUserName(user.getUsername())
            .withDisplayName(user.getDisplayName())
            .withIsActive(user.isActive())
            .withEmail(user.getEmail());
        // With a membership document, team, role, membership id, date range and unique key all
        // come from it, and the range goes through withAbsolutesIfNull. Without one, the row has
        // no team data and an unbounded range with its ends filled in by the same method.
        if (membershipDoc != null) {
            rowBuilder
                .withRoleName(membershipDoc.getTeamRoleName())
                .withRoleId(membershipDoc.getTeamRoleId())
                .withTeamId(membershipDoc.getTeamId())
                .withTeamName(membershipDoc.getTeamName())
                .withMembershipId(membershipDoc.getMembershipId())
                .withDateRange(membershipDoc.getDateRange())
                .withUniqueKey(membershipDoc.getUniqueKey());
        } else {
            rowBuilder
                .withDateRange(LocalDateRange.unbounded())
                .withUniqueKey(UserIndexRow.DEFAULT_USERINDEX_PREFIX + user.getKey());
        }
        
        return rowBuilder.build();
    }

}
