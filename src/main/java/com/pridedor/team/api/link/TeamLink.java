/*
 * Link between a team and a scope, which is identified by a numeric id and a type, board or
 * project.
 */
package com.pridedor.team.api.link;

public interface TeamLink
{
    int getId();

    Type getScopeType();

    long getScope();

    int getTeamId();

    String getTeamName();

    enum Type
    {
        board, // Jira Software board
        project
    }
}
