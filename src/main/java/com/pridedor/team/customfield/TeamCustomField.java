/*
 * Keeps an issue's team in a text custom field, stored either as a team id string or as the marker
 * INHERIT. On read, INHERIT is resolved through the parent issue for sub-tasks and through the
 * linked epic for other issues, and a set of visited ids stops loops. On write, a team name is
 * replaced by its id. The issue's sub-tasks are then reindexed, and when Jira Agile is on, so are
 * the issues linked to it as an epic along with their sub-tasks. The Velocity parameters tell the
 * templates the current team and whether to offer the none and inherited options.
 */
package com.pridedor.team.customfield;

import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.impl.GenericTextCFType;
import com.atlassian.jira.issue.customfields.manager.GenericConfigManager;
import com.atlassian.jira.issue.customfields.persistence.CustomFieldValuePersister;
import com.atlassian.jira.issue.customfields.view.CustomFieldParams;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.TextFieldCharacterLengthValidator;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.web.bean.PagerFilter;
import com.google.common.base.Optional;
import com.google.common.collect.Sets;
import com.pridedor.core.jiraagile.api.JiraAgileService;
import com.pridedor.core.permission.api.TempoAccessService;
import com.pridedor.core.view.api.PluginAccessorUtils;
import com.pridedor.platform.api.user.TempoUser;
import com.pridedor.platform.api.user.UserAuthenticationContext;
import com.pridedor.platform.jira.user.JiraUserUtils;
import com.pridedor.team.api.Team;
import com.pridedor.team.api.TeamManager;
import com.pridedor.team.service.visibility.TeamVisibilityService;

import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Custom field holding the team of an issue. The value may be inherited from the parent issue or the epic.
 */
public class TeamCustomField extends GenericTextCFType {
  private static final Logger log = LoggerFactory.getLogger(TeamCustomField.class);

  private final TeamManager teamManager;
  private final UserAuthenticationContext authContext;
  private final PluginAccessorUtils pluginAccessorUtils;
  private final JiraAgileService jiraAgileService;
  private final SearchService searchService;
  private final JiraCustomFieldUtil jiraCustomFieldUtil;
  private final TeamVisibilityService teamVisibilityService;
  private final TempoAccessService tempoAccessService;


  // The provided parameters are implicit dependencies which are resolved by JIRA
  protected TeamCustomField(CustomFieldValuePersister customFieldValuePersister,
                            GenericConfigManager genericConfigManager,
                            TeamManager teamManager,
                            UserAuthenticationContext authenticationContext,
                            PluginAccessorUtils pluginAccessorUtils,
                            JiraAgileService jiraAgileService,
                            SearchService searchService,
                            JiraCustomFieldUtil jiraCustomFieldUtil,
                            TextFieldCharacterLengthValidator textFieldCharacterLengthValidator,
                            JiraAuthenticationContext jiraAuthenticationContext,
                            TeamVisibilityService teamVisibilityService,
                            TempoAccessService tempoAccessService) {

    super(customFieldValuePersister, genericConfigManager, textFieldCharacterLengthValidator, jiraAuthenticationContext);
    this.teamManager = teamManager;
    this.authContext = authenticationContext;
    this.pluginAccessorUtils = pluginAccessorUtils;
    this.jiraAgileService = jiraAgileService;
    this.searchService = searchService;
    this.jiraCustomFieldUtil = jiraCustomFieldUtil;
    this.teamVisibilityService = teamVisibilityService;
    this.tempoAccessService = tempoAccessService;
  }

  /**
   * The empty body accepts all parameters at this step. Unknown team names are only handled later
   * in createValue and updateValue, where they become null.
   */
  public void validateFromParams(CustomFieldParams customFieldParams, ErrorCollection errorCollection, FieldConfig fieldConfig) {
  }

  @Override
  public void createValue(CustomField field, Issue issue, @Nonnull String value) {
    // The value is stored as a team id and not as a name. For example, "Alpha" with id 7 is stored
    // as "7", while blank text or an unknown name is stored as null.
    super.createValue(field, issue, parseTeamValue(value));
  }

  @Override
  @Nonnull
  public Map<String, Object> getVelocityParameters(Issue issue, CustomField field, FieldLayoutItem fieldLayoutItem) {
    Map<String, Object> map = super.getVelocityParameters(issue, field, fieldLayoutItem);
    // Without an issue or field, only the base parameters are returned, so templates must handle
    // every key below being absent.
    if (issue == null || field == null) {
      return map;
    }

    boolean hasTempoAccess = tempoAccessService.hasAnyTempoProductAccess();
    map.put("hasTempoAccess", hasTempoAccess);
    // This is the resolved value, so INHERIT has already been followed up to the parent's or
    // epic's team.
    String currentValue = getValueFromIssue(field, issue);
    if (NumberUtils.isDigits(currentValue)) {
      // Digits beyond int range give 0, which is no team.
      int teamId = NumberUtils.toInt(currentValue);

      Team currentTeam = teamManager.getTeam(teamId);
      if (currentTeam != null) {
        Optional<TempoUser> authenticatedUser = authContext.findAuthenticatedUser();
        // The plain team name is added only for viewers who are anonymous, lack Tempo access or
        // may not see the team, which lets the template tell them apart from viewers allowed to
        // see it.
        if (!authenticatedUser.isPresent() || !hasTempoAccess || !teamVisibilityService.canUserSeeTeam(authenticatedUser.get(), currentTeam)) {
          map.put("currentTeamName", currentTeam.getName());
        }
        map.put("currentTeam", currentTeam);
      }
    }
    CustomField epicLinkCF = jiraAgileService.getEpicLinkCF();
    if (epicLinkCF != null) {
      map.put("epicLinkCFId", epicLinkCF.getId());
    }
    map.put("teamCFId", field.getId());
    // The project id is given only for issues that already exist; on the create screen it is null.
    map.put("projectId", issue.isCreated() ? issue.getProjectId() : null);

    if (fieldLayoutItem != null) {
      // A required field never offers the none option.
      map.put("isNoneOptionAvailable", isNoneOptionAvailable(fieldLayoutItem));
      map.put("isInheritedOptionAvailable", isInheritedOptionAvailable(field, issue, fieldLayoutItem, epicLinkCF));
    }
    return map;
  }

  private boolean isNoneOptionAvailable(FieldLayoutItem fieldLayoutItem) {
    return !fieldLayoutItem.isRequired();
  }

  /**
   * An optional field offers inherit for any sub-task or any epic-linked issue. A required field
   * accepts an epic link without checking the epic's own value, but accepts a sub-task only when
   * its parent resolves to a team, so a required sub-task is never left empty through inheritance.
   */
  private boolean isInheritedOptionAvailable(CustomField teamCustomField, Issue issue, FieldLayoutItem fieldLayoutItem, CustomField epicLinkCustomField) {
    if (!fieldLayoutItem.isRequired()) {
      return issue.isSubTask() || isLinkedToEpic(issue, epicLinkCustomField);
    }

    if (isLinkedToEpic(issue, epicLinkCustomField)) {
      return true;
    } else if (issue.isSubTask()) {
      Issue parent = issue.getParentObject();
      return getValueFromIssue(teamCustomField, parent) != null;
    } else {
      return false;
    }
  }

  private boolean isLinkedToEpic(Issue issue, CustomField epicLinkCF) {
    if (epicLinkCF == null) {
      return false;
    }
    final Issue epicLinkCFValue = (Issue) issue.getCustomFieldValue(epicLinkCF);
    // An issue whose epic link points to itself does not count as linked; otherwise it would
    // inherit from itself.
    return epicLinkCFValue != null && !Objects.equals(epicLinkCFValue.getId(), issue.getId());
  }

  /**
   * Gets value from the issue
   *
   * @param field Custom field to read
   * @param issue Issue with value
   * @return Value as a String, null if doesn't exist
   */
  @Override
  public String getValueFromIssue(CustomField field, Issue issue) {
    // A fresh visited set is created for each top-level read, so every call tracks loops on its
    // own.
    Set<Long> visitedIssueIds = Sets.newHashSet();
    return getValueFromIssueRecursive(field, issue, visitedIssueIds);
  }

  private String getValueFromIssueRecursive(CustomField field, Issue issue, Set<Long> visitedIssueIds) {
    // Issues not yet created have no stored value. A revisited id means a loop, for example a
    // parent B set to INHERIT whose epic C is also INHERIT and links back to B; the loop yields
    // null instead of recursing forever.
    if (issue == null || !issue.isCreated() || visitedIssueIds.contains(issue.getId())) {
      return null;
    }
    visitedIssueIds.add(issue.getId());

    String valueFromIssue = super.getValueFromIssue(field, issue);
    if (isInheritedValue(valueFromIssue)) {
      return getInheritedValue(field, issue, visitedIssueIds);
    }

    // Blank stored text is returned as null.
    return parseValue(valueFromIssue);
  }

  private String getInheritedValue(CustomField field, Issue issue, Set<Long> visitedIssueIds) {
    // A sub-task always inherits from its parent and never directly from an epic.
    if (issue.isSubTask()) {
      return getValueFromIssueRecursive(field, issue.getParentObject(), visitedIssueIds);
    } else {
      // Without Jira Agile or an epic link field, INHERIT resolves to null.
      if (pluginAccessorUtils.isJiraAgileEnabled()) {
        final CustomField cf = jiraAgileService.getEpicLinkCF();
        if (cf == null) {
          return null;
        }

        Issue epicIssue = (Issue) issue.getCustomFieldValue(cf);
        // When the issue has no epic, the null epic is passed on, and the recursive call's null
        // check returns null.
        return getValueFromIssueRecursive(field, epicIssue, visitedIssueIds);
      } else {
        return null;
      }
    }
  }

  @Override
  public void updateValue(CustomField customField, Issue issue, String value) {
    // Issues not yet created are skipped, so nothing is stored or reindexed for them here.
    if ((customField == null) || (issue == null) || !issue.isCreated()) {
      return;
    }

    super.updateValue(customField, issue, parseTeamValue(value));
    // Reindexing after the write lets issues that inherit this value show it in search.
    reindex(issue);
  }

  private void reindex(Issue issue) {
    // Using a set means an issue reached both as a sub-task and as an epic member is reindexed
    // once. The updated issue itself is not in this set; only its sub-tasks and related issues
    // are.
    Set<Issue> issuesToUpdate = Sets.newHashSet(issue.getSubTaskObjects());
    if (pluginAccessorUtils.isJiraAgileEnabled()) {
      // If it's an epic, update all related issues as well
      final CustomField epicLinkCF = jiraAgileService.getEpicLinkCF();
      if (epicLinkCF != null) {
        try {
          ApplicationUser user = JiraUserUtils.toApplicationUser(this.authContext.findAuthenticatedUser().orNull());
          // The JQL has the form cf[10001]= 123 and matches issues whose epic link points to this
          // issue's id.
          SearchService.ParseResult parseResult = searchService.parseQuery(user, "cf[" + epicLinkCF.getIdAsLong() + "]= " + issue.getId());
          // The unlimited pager filter returns every matching issue in a single result.
          SearchResults result = searchService.search(user, parseResult.getQuery(), PagerFilter.getUnlimitedFilter());
          if (result != null) {
            for (Issue epicIssue : result.getIssues()) {
              issuesToUpdate.add(epicIssue);
              issuesToUpdate.addAll(epicIssue.getSubTaskObjects());
            }
          }
        } catch (SearchException e) {
          // A failed search adds no epic issues; the sub-tasks collected are still reindexed.
          log.warn("Search failed for Epic with id:" + issue.getId());
        }
      }
    }
    for (final Issue i : issuesToUpdate) {
      // Issues are reindexed one at a time, so each one receives its own update event.
      jiraCustomFieldUtil.reindexIssue(i);
    }
  }

  private String parseTeamValue(@Nonnull String value) {
    String teamValue = parseValue(value);
    // Digit strings and INHERIT pass through unchanged, and any other non-blank text is treated as
    // a team name.
    if (StringUtils.isNotBlank(teamValue) && !NumberUtils.isDigits(teamValue) && !isInheritedValue(teamValue)) {
      Team team = teamManager.getTeamByName(teamValue);

      teamValue = team != null ? Integer.toString(team.getId()) : null;
    }

    return teamValue;
  }

  private String parseValue(String value) {
    if (StringUtils.isBlank(value)) {
      return null;
    } else {
      return value;
    }
  }

  private boolean isInheritedValue(String value) {
    // INHERIT is the stored marker meaning the team is taken from the parent or epic; the
    // comparison is case-sensitive.
    return "INHERIT".equals(value);
  }

}
