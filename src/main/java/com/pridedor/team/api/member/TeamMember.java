/*
 * Contract for a team member record, typed as USER, GROUP or GROUP_USER, with its team, name, user
 * key and group names.
 */
package com.pridedor.team.api.member;

import java.util.List;

public interface TeamMember
{

    int getId();

    int getTeamId();

    Type getType();

    String getMemberName();

    List<String> getGroupNames();

    String getUserKey();

    enum Type {
        USER,
        GROUP,
        GROUP_USER;
    }
}
