/*
 * Declares the operations on the Team custom field, each returning a ServiceOutcome; updates and
 * clears report a Boolean. Values are set by team id on one issue or on a set of issues, and
 * clearTeamCFValues works from a team id rather than from issues.
 */
package com.pridedor.team.api;

import com.atlassian.jira.bc.ServiceOutcome;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;

import java.util.Collection;
import java.util.Set;

/**
 * The Team custom field and its values on issues.
 */
public interface TeamCustomFieldService {
    ServiceOutcome<CustomField> getTeamCf();

    ServiceOutcome<Boolean> clearTeamCFValue(Issue issue);

    ServiceOutcome<Boolean> updateTeamCFValue(Issue issue, int teamID);

    ServiceOutcome<Boolean> updateTeamCFValues(Set<Issue> issues, int teamId);

    ServiceOutcome<Collection<Issue>> getTeamCFIssues(int teamId);

    ServiceOutcome<Boolean> clearTeamCFValues(int teamId);
}
