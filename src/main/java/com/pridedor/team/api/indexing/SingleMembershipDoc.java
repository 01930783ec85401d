/*
 * Carries one membership row for indexing: a user key, team and role ids and names, a date range,
 * a membership id, an optional action and a derived unique key. Instances come from the nested
 * Builder. Its build() checks the two required values and computes the unique key, and then the
 * constructor copies every builder field across. The document has getters only.
 */
package com.pridedor.team.api.indexing;

import com.pridedor.core.datetime.range.LocalDateRange;

import org.apache.commons.lang.StringUtils;
import org.joda.time.LocalDate;

public class SingleMembershipDoc
{

    /**
     * Only DELETE exists; when withAction is never called, the action stays null.
     */
    public enum ActionType
    {
        DELETE
    }

    private String userKey;

    private Integer teamRoleId;

    private String teamRoleName;

    private Integer teamId;

    private String teamName;

    private LocalDateRange dateRange;

    private Integer membershipId;

    /**
     * Set only by build(), from membershipId and userKey; the builder has no method to set it
     * directly.
     */
    private String uniqueKey;

    private ActionType action;

    /**
     * Reads the fields straight from the builder, so calling it with a builder on which build()
     * never ran skips the validation and leaves uniqueKey null.
     */
    public SingleMembershipDoc(Builder builder)
    {
        this.userKey = builder.userKey;
        this.teamRoleName = builder.teamRoleName;
        this.teamRoleId = builder.teamRoleId;
        this.teamId = builder.teamId;
        this.teamName = builder.teamName;
        this.dateRange = builder.dateRange;
        this.membershipId = builder.membershipId;
        this.uniqueKey = builder.uniqueKey;
        this.action = builder.action;
    }

    public String getUserKey()
    {
        return userKey;
    }

    public Integer getTeamRoleId()
    {
        return teamRoleId;
    }

    public String getTeamRoleName()
    {
        return teamRoleName;
    }

    public Integer getTeamId()
    {
        return teamId;
    }

    public String getTeamName()
    {
        return teamName;
    }

    public LocalDateRange getDateRange()
    {
        return dateRange;
    }

    public LocalDate getFromDate()
    {
        return getDateRange().getStartInclusive();
    }

    /**
     * End of the range, which is excluded from it, unlike the inclusive start returned by
     * getFromDate.
     */
    public LocalDate getToDate()
    {
        return getDateRange().getEndExclusive();
    }

    public Integer getMembershipId()
    {
        return membershipId;
    }

    public String getUniqueKey() { return uniqueKey; }

    public ActionType getAction() { return action; }

    public static class Builder
    {

        private String userKey;

        private Integer teamRoleId;

        private String teamRoleName;

        private Integer teamId;

        private String teamName;

        /**
         * Defaults to an unbounded range, so a document built without calling withDateRange still
         * has a range object for getFromDate and getToDate.
         */
        private LocalDateRange dateRange = LocalDateRange.unbounded();

        private Integer membershipId;

        private String uniqueKey;

        private ActionType action;

        public static Builder aMembershipDoc()
        {
            return new Builder();
        }

        public Builder withUserKey( String userKey )
        {
            this.userKey = userKey;
            return this;
        }

        public Builder withTeamRoleId( Integer teamRoleId )
        {
            this.teamRoleId = teamRoleId;
            return this;
        }

        public Builder withTeamRoleName( String teamRoleName )
        {
            this.teamRoleName = teamRoleName;
            return this;
        }

        public Builder withTeamId( Integer teamId )
        {
            this.teamId = teamId;
            return this;
        }

        public Builder withTeamName( String teamName )
        {
            this.teamName = teamName;
            return this;
        }

        public Builder withDateRange( LocalDateRange dateRange )
        {
            this.dateRange = dateRange;
            return this;
        }

        public Builder withMembershipId( Integer membershipId )
        {
            this.membershipId = membershipId;
            return this;
        }

        public Builder withAction ( ActionType action )
        {
            this.action = action;
            return this;
        }

        public SingleMembershipDoc build()
        {
            // membershipId is required, and userKey must not be null, empty or whitespace only;
            // all other fields may stay null.
            if (membershipId == null || StringUtils.isBlank(userKey)) {
                throw new IllegalArgumentException("Cannot create SingleMembershipDoc without membershipId or userKey.");
            }
            // Joins the id and the user key with spaces turned into underscores and no separator
            // between them, so membershipId 7 with userKey "a b" gives "7a_b".
            uniqueKey = membershipId + org.apache.commons.lang3.StringUtils.replace(userKey," ", "_");
            return new SingleMembershipDoc(this);
        }
    }
}
