// Stand-in for the host (Jira is not available here): the custom field types' generic
// configuration store; the plug-in's types only hand it to their base class.
package com.atlassian.jira.issue.customfields.manager;

public class GenericConfigManager {
}
