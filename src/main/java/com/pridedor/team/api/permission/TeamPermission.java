/*
 * Read-only view of one permission held within a team: the team id, its key, name, description and
 * weight, plus the groups and users holding it. Each holder list is offered as platform types and,
 * deprecated, as older Jira user and group types.
 */
package com.pridedor.team.api.permission;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.user.ApplicationUser;
import com.pridedor.platform.api.user.TempoGroup;
import com.pridedor.platform.api.user.TempoUser;

import java.util.Collection;

import javax.annotation.concurrent.Immutable;

/**
 * An Immutable Object for defining team permission
 */
@Immutable
public interface TeamPermission {
  enum Type {
    USER, GROUP
  }

  int getTeamId();

  String getKey();

  String getName();

  String getDescription();

  int getWeight();

  Collection<TempoGroup> getTempoGroups();

  @Deprecated
  Collection<Group> getGroups();

  Collection<TempoUser> getTempoUsers();

  @Deprecated
  Collection<ApplicationUser> getApplicationUsers();

  @Deprecated
  Collection<User> getUsers();
}
