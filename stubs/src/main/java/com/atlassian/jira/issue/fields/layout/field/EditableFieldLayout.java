// Stand-in for the host (Jira is not available here): only the members the plug-in calls.
package com.atlassian.jira.issue.fields.layout.field;

public interface EditableFieldLayout extends FieldLayout {
    Long getId();

    String getName();
}
