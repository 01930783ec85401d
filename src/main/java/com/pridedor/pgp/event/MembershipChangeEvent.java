/*
 * Event carrying the key of a user and the id of a team, read through its two getters.
 */
package com.pridedor.pgp.event;

public class MembershipChangeEvent {
    String userKey;
    int teamId;

    public MembershipChangeEvent(String userKey, int teamId) {
        this.userKey = userKey;
        this.teamId = teamId;
    }

    public String getUserKey() {
        return userKey;
    }

    public int getTeamId() {
        return teamId;
    }
}
