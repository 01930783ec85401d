// Stand-in for the host (Jira is not available here): only the members the plug-in calls.
package org.ofbiz.core.entity;

public abstract class EntityCondition {
    public abstract boolean matches(GenericValue value);
}
