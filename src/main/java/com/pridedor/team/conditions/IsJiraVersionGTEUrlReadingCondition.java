/*
 * Makes the core Jira-version URL reading condition available from this plugin's package by
 * passing it Jira's build information.
 */
package com.pridedor.team.conditions;

import com.atlassian.jira.util.BuildUtilsInfo;

public class IsJiraVersionGTEUrlReadingCondition extends com.pridedor.core.conditions.IsJiraVersionGTEUrlReadingCondition {

  public IsJiraVersionGTEUrlReadingCondition(BuildUtilsInfo buildUtilsInfo) {
    super(buildUtilsInfo);
  }
}
