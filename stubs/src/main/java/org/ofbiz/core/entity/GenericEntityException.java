// Stand-in for the host (Jira is not available here): only the members the plug-in calls.
package org.ofbiz.core.entity;

public class GenericEntityException extends Exception {
    public GenericEntityException(String message) {
        super(message);
    }
}
