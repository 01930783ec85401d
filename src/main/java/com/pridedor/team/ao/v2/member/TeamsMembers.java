/*
 * Groups member models into one set per team id. Adding a model equal to one already held under
 * that team keeps a single copy, while models with team id 0 are never equal and so are all kept.
 * Lookups return new lists, so callers can change them without touching the stored sets.
 */
package com.pridedor.team.ao.v2.member;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TeamsMembers {

    private Map<Integer, Set<TeamMemberModel>> modelsByTeam = Maps.newHashMap();

    public void add(TeamMemberModel model) {

        if (!modelsByTeam.containsKey(model.getTeamId())) {
            modelsByTeam.put(model.getTeamId(), Sets.<TeamMemberModel>newHashSet());
        }

        Collection<TeamMemberModel> teamModels = modelsByTeam.get(model.getTeamId());
        teamModels.add(model);
    }

    public List<TeamMemberModel> get(int teamId) {
        return modelsByTeam.containsKey(teamId) ? Lists.newArrayList(modelsByTeam.get(teamId)) : Lists.<TeamMemberModel>newArrayList();
    }

    /**
     * Flattens every team's set into one list; the order comes from hash sets and is not defined.
     */
    public List<TeamMemberModel> get() {
        Set<TeamMemberModel> allValues = Sets.newHashSet();

        for (Collection<TeamMemberModel> value : modelsByTeam.values()) {
            allValues.addAll(value);
        }

        return Lists.newArrayList(allValues);
    }

    /**
     * True once any model has been added, since nothing removes entries.
     */
    public boolean any() {
        return modelsByTeam.keySet().size() > 0;
    }

}
