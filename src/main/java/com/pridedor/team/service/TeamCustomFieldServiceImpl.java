/*
 * Finds the team custom field and reads or writes its value on issues. getTeamCf is the lookup
 * that the other methods start from. The setters fetch the field, write a team id as text (or null
 * to clear) through the field's updateValue, then reindex so searches see the change.
 * getTeamCFIssues finds a team's issues with a search on the field id, run as the current user.
 * clearTeamCFValues feeds that result back into the single-issue setter. The injected
 * collaborators are the only state.
 */
package com.pridedor.team.service;

import com.atlassian.jira.bc.ServiceOutcome;
import com.atlassian.jira.bc.ServiceOutcomeImpl;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.ModifiedValue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.layout.field.FieldLayout;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.issue.util.DefaultIssueChangeHolder;
import com.atlassian.jira.issue.util.IssueChangeHolder;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.atlassian.jira.web.bean.PagerFilter;
import com.google.common.collect.Lists;
import com.pridedor.core.fields.api.TempoFieldLayoutManager;
import com.pridedor.platform.api.i18n.I18nResources;
import com.pridedor.platform.api.user.UserAuthenticationContext;
import com.pridedor.platform.jira.user.JiraUserUtils;
import com.pridedor.team.api.TeamCustomFieldService;
import com.pridedor.team.customfield.JiraCustomFieldUtil;

import java.util.Collection;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Component;

@Component
public class TeamCustomFieldServiceImpl implements TeamCustomFieldService {

    private final CustomFieldManager customFieldManager;
    private final TempoFieldLayoutManager fieldLayoutManager;
    private final UserAuthenticationContext authContext;
    private final JiraCustomFieldUtil jiraCustomFieldUtil;
    private final SearchService searchService;
    private final I18nResources i18nResources;

    /**
     * Key under which the not-found error is filed in the error collection.
     */
    private static final String CUSTOM_FIELD = "custom field";

    protected static final Log log = LogFactory.getLog(TeamCustomFieldServiceImpl.class);

    public TeamCustomFieldServiceImpl(CustomFieldManager customFieldManager, TempoFieldLayoutManager fieldLayoutManager,
                                      UserAuthenticationContext authContext, JiraCustomFieldUtil jiraCustomFieldUtil,
                                      SearchService searchService, I18nResources i18nResources) {
        this.customFieldManager = customFieldManager;
        this.fieldLayoutManager = fieldLayoutManager;
        this.authContext = authContext;
        this.jiraCustomFieldUtil = jiraCustomFieldUtil;
        this.searchService = searchService;
        this.i18nResources = i18nResources;
    }

    /**
     * Returns the first custom field whose type key matches the team field type and whose name
     * does not contain the case-sensitive text "deprecated". If several match, the order of
     * getCustomFieldObjects decides. With none, the outcome is invalid and carries a null value.
     */
    @Override
    public ServiceOutcome<CustomField> getTeamCf() {
        Collection<CustomField> fields = customFieldManager.getCustomFieldObjects();
        for (CustomField customField : fields) {
            if (customField.getCustomFieldType().getKey().equals("com.pridedor.tempo-teams:team.customfield") &&
                    !customField.getName().contains("deprecated")) {
                return ServiceOutcomeImpl.ok(customField);
            }
        }
        return ServiceOutcomeImpl.from(getNoTeamCFError(), null);
    }

    /**
     * Builds a fresh collection on each call holding one NOT_FOUND error with a translated
     * message, so callers can attach it to outcomes of any value type.
     */
    private ErrorCollection getNoTeamCFError() {
        ErrorCollection errors = new SimpleErrorCollection();
        errors.addError(CUSTOM_FIELD, i18nResources.getText("tempo-teams.admin.cf.error.not.found"), ErrorCollection.Reason.NOT_FOUND);
        return errors;
    }

    @Override
    public ServiceOutcome<Boolean> clearTeamCFValue(Issue issue) {
        // A null new value clears the field through the same path as an update.
        return setTeamCFValue(issue, null);
    }

    @Override
    public ServiceOutcome<Boolean> updateTeamCFValue(Issue issue, int teamID) {
        // The id is written as text, e.g. team 42 becomes "42".
        return setTeamCFValue(issue, Integer.toString(teamID));
    }

    /**
     * Writes without reindexing, so callers must reindex afterwards. The ModifiedValue pairs the
     * issue's current value with the new text. The change holder is local, so the recorded change
     * never reaches callers.
     */
    private void doUpdateCFValue(Issue issue, CustomField teamCF, String stringifiedTeamId) {
        IssueChangeHolder holder = new DefaultIssueChangeHolder();
        FieldLayout fieldLayout = fieldLayoutManager.getFieldLayout(issue);
        FieldLayoutItem fieldLayoutItem = null;

        // the field layout may be missing; update without a layout item then
        if (fieldLayout != null) {
            fieldLayoutItem = fieldLayout.getFieldLayoutItem(teamCF.getId());
        }

        teamCF.updateValue(fieldLayoutItem, issue, new ModifiedValue(issue.getCustomFieldValue(teamCF), stringifiedTeamId), holder);
    }

    /**
     * Looks the field up again on each call, writes, then reindexes just this issue. If the field
     * is missing, nothing is written and the outcome is invalid with value false.
     */
    private ServiceOutcome<Boolean> setTeamCFValue(Issue issue, String stringifiedTeamId) {
        ServiceOutcome<CustomField> teamCFOutcome = getTeamCf();
        if (!teamCFOutcome.isValid()) return ServiceOutcomeImpl.from(getNoTeamCFError(), false);

        CustomField teamCF = teamCFOutcome.getReturnedValue();
        doUpdateCFValue(issue, teamCF, stringifiedTeamId);

        jiraCustomFieldUtil.reindexIssue(issue);

        return ServiceOutcomeImpl.ok(true);
    }

    @Override
    public ServiceOutcome<Boolean> updateTeamCFValues(Set<Issue> issues, int teamId) {
        // Unlike the single-issue path, the field is looked up once for the whole set. All issues
        // are reindexed in one call after every value is written. An empty set writes nothing and
        // still returns true.
        String stringifiedTeamId = String.valueOf(teamId);
        ServiceOutcome<CustomField> teamCFOutcome = getTeamCf();
        if (!teamCFOutcome.isValid()) return ServiceOutcomeImpl.from(getNoTeamCFError(), false);

        CustomField teamCF = teamCFOutcome.getReturnedValue();
        for (Issue issue : issues) {
            doUpdateCFValue(issue, teamCF, stringifiedTeamId);
        }

        jiraCustomFieldUtil.reindexIssues(issues);

        return ServiceOutcomeImpl.ok(true);
    }

    @Override
    public ServiceOutcome<Collection<Issue>> getTeamCFIssues(int teamId) {
        Collection<Issue> issues = Lists.newArrayList();
        ServiceOutcome<CustomField> customFieldResult = getTeamCf();

        // A missing team field is not an error here: the outcome is valid with an empty list.
        if (customFieldResult.isValid()) {
            CustomField customField = customFieldResult.getReturnedValue();
            // The query is built from the field id, whatever the field's name, e.g. field id 10003
            // and team 7 give "cf[10003] = 7".
            SearchService.ParseResult parseResult = searchService.parseQuery(getUser(), "cf[" + customField.getIdAsLong() + "] = " + teamId);

            try {
                // The unlimited pager returns every matching issue in one result rather than a
                // single page.
                SearchResults searchResults = searchService.search(getUser(), parseResult.getQuery(), PagerFilter.getUnlimitedFilter());
                issues.addAll(searchResults.getIssues());
            } catch (SearchException e) {
                // A search failure is logged and answered as an error, not as a team without
                // issues.
                log.error(e.getMessage(), e);
                return ServiceOutcomeImpl.error(e.getMessage(), ErrorCollection.Reason.SERVER_ERROR);
            }
        }

        return ServiceOutcomeImpl.ok(issues);
    }

    @Override
    public ServiceOutcome<Boolean> clearTeamCFValues(int teamId) {
        // Stays null unless a step fails, so only failures are recorded.
        ServiceOutcome<Boolean> result = null;
        ServiceOutcome<Collection<Issue>> teamCFIssuesResult = getTeamCFIssues(teamId);

        // Because getTeamCFIssues reports a missing field as a valid empty list, that case clears
        // nothing and ends in ok(true).
        if (teamCFIssuesResult.isValid()) {
            for (Issue issue : teamCFIssuesResult.getReturnedValue()) {
                // Each issue goes through the single-issue setter, so the field is looked up and
                // the issue reindexed once per issue. A failure is logged and the loop goes on, so
                // the last failure is the one returned.
                ServiceOutcome<Boolean> clearResult = setTeamCFValue(issue, null);
                if (!clearResult.isValid()) {
                    result = ServiceOutcomeImpl.from(clearResult.getErrorCollection());
                    log.error("Could not clear Team Customfield id: " + teamId + " from: " + issue.getKey());
                }
            }
        } else {
            result = ServiceOutcomeImpl.from(teamCFIssuesResult.getErrorCollection());
        }
        if (result != null && !result.isValid()) {
            return result;
        }
        return ServiceOutcomeImpl.ok(true);
    }

    /**
     * Converts the platform's authenticated user into the Jira user the search service takes. It
     * is called once for parsing and once for searching.
     */
    private ApplicationUser getUser() {
        return JiraUserUtils.toApplicationUser(authContext.getAuthenticatedUser());
    }

}
