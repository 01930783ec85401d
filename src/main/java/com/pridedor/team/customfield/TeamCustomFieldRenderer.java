/*
 * Renders the team field's search form in both edit and view mode. It gives the template the field
 * type key and a sorted set of the teams the current user may see. The overloads that take an
 * older Crowd user look that user up by name in the user repository, convert it, and pass it to
 * the ApplicationUser overloads. Those overloads build the team parameters and hand them to the
 * base renderer along with the search context, field values and display parameters.
 */
package com.pridedor.team.customfield;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.issue.customfields.CustomFieldValueProvider;
import com.atlassian.jira.issue.customfields.searchers.renderer.CustomFieldRenderer;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.search.ClauseNames;
import com.atlassian.jira.issue.search.SearchContext;
import com.atlassian.jira.issue.search.searchers.renderer.SearchRenderer;
import com.atlassian.jira.issue.transport.FieldValuesHolder;
import com.atlassian.jira.plugin.customfield.CustomFieldSearcherModuleDescriptor;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.FieldVisibilityManager;
import com.google.common.collect.Sets;
import com.pridedor.platform.api.user.UserRepository;
import com.pridedor.platform.jira.user.JiraUserUtils;
import com.pridedor.team.api.Team;
import com.pridedor.team.service.visibility.TeamVisibilityService;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import webwork.action.Action;

/**
 * Renders the teams custom field.
 */
public class TeamCustomFieldRenderer extends CustomFieldRenderer implements SearchRenderer {
  private final UserRepository userRepository;
  private final TeamVisibilityService teamVisibilityService;

  public TeamCustomFieldRenderer(ClauseNames clauseNames,
                                 CustomField field,
                                 CustomFieldSearcherModuleDescriptor customFieldSearcherModuleDescriptor,
                                 CustomFieldValueProvider customFieldValueProvider,
                                 FieldVisibilityManager fieldVisibilityManager,
                                 UserRepository userRepository,
                                 TeamVisibilityService teamVisibilityService) {
    super(clauseNames, customFieldSearcherModuleDescriptor, field, customFieldValueProvider, fieldVisibilityManager);
    this.userRepository = userRepository;
    this.teamVisibilityService = teamVisibilityService;
  }

  public String getEditHtml(User user, SearchContext searchContext, FieldValuesHolder fieldValuesHolder, Map<?, ?> displayParameters, Action action) {
    // A null user is passed on as null, which leads to an empty team list.
    return getEditHtml(user == null ? null : JiraUserUtils.toApplicationUser(this.userRepository.getUserByName(user.getName())), searchContext, fieldValuesHolder, displayParameters, action);
  }

  public String getEditHtml(ApplicationUser user, SearchContext searchContext, FieldValuesHolder fieldValuesHolder, Map<?, ?> displayParameters, Action action) {
    return getEditHtml(searchContext, fieldValuesHolder, displayParameters, action, createTeamsVelocityParams(user));
  }

  public String getViewHtml(User user, SearchContext searchContext, FieldValuesHolder fieldValuesHolder, Map<?, ?> displayParameters, Action action) {
    // This follows the same lookup and conversion as the edit overload above, so edit and view
    // receive the same user.
    return getViewHtml(user == null ? null : JiraUserUtils.toApplicationUser(this.userRepository.getUserByName(user.getName())), searchContext, fieldValuesHolder, displayParameters, action);
  }

  public String getViewHtml(ApplicationUser user, SearchContext searchContext, FieldValuesHolder fieldValuesHolder, Map<?, ?> displayParameters, Action action) {
    return getViewHtml(searchContext, fieldValuesHolder, displayParameters, action, createTeamsVelocityParams(user));
  }

  /**
   * Create the dynamic velocity parameters for rendering the teams field in search.
   *
   * @param user user applied to the search panel.
   * @return velocity parameters used in teams custom field search render.
   */
  private HashMap<String, Object> createTeamsVelocityParams(ApplicationUser user) {
    HashMap<String, Object> velocityParams = new HashMap<>();
    // The tree set keeps teams in their natural order for display, so Team values must be
    // comparable, and teams that compare as equal are merged into one entry.
    Collection<Team> teams = Sets.newTreeSet();
    // Without a user the team list stays empty; it does not fall back to showing every team.
    if (user != null) {
      teams.addAll(teamVisibilityService.getTeamsUserCanSee(JiraUserUtils.toTempoUser(user)));
    }
    // The field type key is passed so the shared template can tell which field it is rendering.
    velocityParams.put("fieldkey", getField().getCustomFieldType().getKey());
    velocityParams.put("teams", teams);
    return velocityParams;
  }

}
