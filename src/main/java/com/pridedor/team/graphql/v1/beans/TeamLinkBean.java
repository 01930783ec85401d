/*
 * Holds a team link for the GraphQL Link type: the scope as a long and the scope type as the text
 * name of its enum constant.
 */
package com.pridedor.team.graphql.v1.beans;

import com.pridedor.team.api.link.TeamLink;

public class TeamLinkBean {

    private long scope;
    private String scopeType;

    public long getScope() {
        return scope;
    }

    public void setScope(long scope) {
        this.scope = scope;
    }

    public String getScopeType() {
        return scopeType;
    }

    public void setScopeType(String scopeType) {
        this.scopeType = scopeType;
    }

    public static TeamLinkBean from(TeamLink link) {
        TeamLinkBean teamLinkBean = new TeamLinkBean();
        teamLinkBean.setScope(link.getScope());
        // Uses the enum's name(), so any toString override on the constant does not change the
        // text; a null scope type throws a NullPointerException here.
        teamLinkBean.setScopeType(link.getScopeType().name());
        return teamLinkBean;
    }
}
