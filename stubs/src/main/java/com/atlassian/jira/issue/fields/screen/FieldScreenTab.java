// Stand-in for the host (Jira is not available here): only the members the plug-in calls.
package com.atlassian.jira.issue.fields.screen;

import java.util.List;

public interface FieldScreenTab {
    List<FieldScreenLayoutItem> getFieldScreenLayoutItems();

    void removeFieldScreenLayoutItem(int position);
}
