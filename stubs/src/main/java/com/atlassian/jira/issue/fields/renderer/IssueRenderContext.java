// Stand-in for the host (Jira is not available here): the issue a text is rendered for.
package com.atlassian.jira.issue.fields.renderer;

public class IssueRenderContext {
}
