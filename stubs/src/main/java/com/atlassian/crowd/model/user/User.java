// Stand-in for the host (Jira is not available here): the directory's user, as the directory
// events carry it; only the members the plug-in calls.
package com.atlassian.crowd.model.user;

public interface User extends com.atlassian.crowd.embedded.api.User {
}
