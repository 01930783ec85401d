package com.pridedor.team.api;

import com.atlassian.jira.user.ApplicationUser;
import com.google.common.base.Predicate;
import com.pridedor.platform.api.user.TempoUser;

/**
 * A team: name, mission, summary, lead and program. Teams sort by name, ignoring case.
 */
public interface Team extends TeamDto, Comparable {
    String getMission();

    String getSummary();

    TempoUser getTempoLead();

    /**
     * @deprecated use {@link #getTempoLead()}.
     */
    @Deprecated
    ApplicationUser getLead();

    Program getProgram();

    Boolean getIsPublic();

    final class Predicates {
        private Predicates() {
        }

        public static Predicate<Team> withId(final int teamId) {
            return team -> team != null && team.getId() == teamId;
        }
    }
}
