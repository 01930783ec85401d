/*
 * Holds the ids of teams touched by a program change. The ids are copied into a new HashSet, so
 * duplicates collapse, and a null collection is refused when the event is built.
 */
package com.pridedor.team.internal.event;

import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Set;

public class ProgramEvent {

    private Set<Integer> affectedTeamIds;

    public ProgramEvent(Collection<Integer> affectedTeamIds) {
        this.affectedTeamIds = toNullSafeSet(affectedTeamIds);
    }

    public Set<Integer> getAffectedTeamIds() {
        return affectedTeamIds;
    }

    private Set<Integer> toNullSafeSet(Collection<Integer> affectedTeamIds) {
        if (affectedTeamIds == null) {
            throw new IllegalArgumentException("Argument affectedTeamIds can not be null.");
        }

        // Later changes to the caller's collection do not reach this event.
        return Sets.newHashSet(affectedTeamIds);
    }

}
