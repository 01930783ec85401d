/*
 * Maps the USER_INDEX table: each row carries a unique key, a user key, user name, display name,
 * email, active flag, optional role and team ids and names, a membership id and a FROM_DATE to
 * TO_DATE period. Unique key, user key, role id, team id and both dates are indexed.
 */
package com.pridedor.team.indexing.ao;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

@Table("USER_INDEX")
public interface UserIndexEntity
        extends Entity {

    @Indexed
    @NotNull
    String getUniqueKey();

    void setUniqueKey(String uniqueKey);

    @Indexed
    @NotNull
    String getUserKey();

    void setUserKey(String userKey);

    @NotNull
    String getUserName();

    void setUserName(String userName);

    @NotNull
    String getDisplayName();

    void setDisplayName(String displayName);

    boolean isActive();

    void setActive(boolean active);

    String getEmail();

    void setEmail(String email);

    @Indexed
    Integer getRoleId();

    void setRoleId(Integer roleId);

    String getRoleName();

    void setRoleName(String roleName);

    @Indexed
    Integer getTeamId();

    void setTeamId(Integer teamId);

    String getTeamName();

    void setTeamName(String teamName);

    @Indexed
    @NotNull
    Date getFromDate();

    void setFromDate(Date fromDate);

    @Indexed
    @NotNull
    Date getToDate();

    void setToDate(Date toDate);

    Integer getMembershipId();

    void setMembershipId(Integer id);

    /**
     * These names serve as SQL column names in queries, DBParam keys and the select list for
     * streamed reads, so a new column needs a constant here or streamed entities will not load it.
     */
    enum Columns {
        ID, UNIQUE_KEY, USER_KEY, USER_NAME, DISPLAY_NAME, ACTIVE, EMAIL,
        ROLE_ID, ROLE_NAME, TEAM_ID, TEAM_NAME,
        FROM_DATE, TO_DATE, MEMBERSHIP_ID
    }

}
