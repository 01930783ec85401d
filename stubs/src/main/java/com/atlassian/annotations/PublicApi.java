// Stand-in for the host (Jira is not available here): only the members the plug-in calls.
package com.atlassian.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface PublicApi {
}
