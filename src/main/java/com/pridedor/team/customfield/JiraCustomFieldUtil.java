/*
 * Reindexes issues in the Jira search index and then fires an issue-updated event for each one, so
 * that changed custom field values reach search and event listeners. The single-issue method wraps
 * its issue in a list and follows the same path, and a null issue or collection does nothing.
 */
package com.pridedor.team.customfield;

import com.atlassian.jira.event.type.EventDispatchOption;
import com.atlassian.jira.event.type.EventType;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.index.IndexException;
import com.atlassian.jira.issue.index.IssueIndexManager;
import com.google.common.collect.Lists;
import com.pridedor.platform.api.user.UserAuthenticationContext;
import com.pridedor.platform.jira.user.JiraUserUtils;

import java.util.Collection;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Component;

@Component
public class JiraCustomFieldUtil {
  protected final Log log = LogFactory.getLog(getClass());
  private final IssueIndexManager issueIndexManager;
  private final UserAuthenticationContext authContext;
  private final IssueManager issueManager;

  public JiraCustomFieldUtil(IssueIndexManager issueIndexManager, UserAuthenticationContext authContext, IssueManager issueManager) {
    this.issueIndexManager = issueIndexManager;
    this.authContext = authContext;
    this.issueManager = issueManager;
  }

  public void reindexIssue(Issue issue) {
    if (issue != null) {
      reindexIssues(Lists.newArrayList(issue));
    }
  }

  public void reindexIssues(Collection<Issue> issues) {
    if (issues == null) {
      return;
    }

    try {
      // All issues are reindexed in one call; if it throws IndexException, the loop is skipped and
      // no update events are sent for any of them.
      issueIndexManager.reIndexIssueObjects(issues, false, true);

      // Update each issue with an issue-updated event (no mail sent)
      for (Issue issue : issues) {
        // Each issue is reloaded by id, so the update uses the stored issue rather than the object
        // passed in; the acting user is the currently authenticated one.
        issueManager.updateIssue(JiraUserUtils.toApplicationUser(authContext.getAuthenticatedUser()), issueManager.getIssueObject(issue.getId()),
            EventDispatchOption.Factory.get(EventType.ISSUE_UPDATED_ID), false);
      }
    } catch (IndexException e) {
      // Only index failures are caught here. They are logged and the method returns normally, so
      // callers get no sign that the reindex failed.
      log.error("Re-indexing failed: " + e.getMessage() + ", issues: " + issues);
    }
  }

}
