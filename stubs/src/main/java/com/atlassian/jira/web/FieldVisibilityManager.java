// Stand-in for the host (Jira is not available here): the fields' visibility in field
// configurations; the plug-in's renderers only hand it to their base class.
package com.atlassian.jira.web;

public class FieldVisibilityManager {
}
