/*
 * Decides, while the URL is built, whether the running host version reaches a configured
 * major.minor threshold, and carries that answer as a query parameter that shouldDisplay reads
 * back. init must run before addToUrl and shouldDisplay, because both the parameter name and the
 * comparison use the parsed thresholds.
 */
package com.pridedor.core.conditions;

import com.atlassian.jira.util.BuildUtilsInfo;
import com.atlassian.webresource.spi.condition.QueryParams;
import com.atlassian.webresource.spi.condition.UrlBuilder;
import com.atlassian.webresource.spi.condition.UrlReadingCondition;

import java.util.Map;

/**
 * Shows a web fragment or resource only on a host whose version is at least the params'
 * "majorVersion"."minorVersion" (minor 0 when not given); the answer travels in the URL.
 */
public class IsJiraVersionGTEUrlReadingCondition implements UrlReadingCondition {
    private final BuildUtilsInfo buildUtilsInfo;
    private int majorVersion;
    private int minorVersion;

    public IsJiraVersionGTEUrlReadingCondition(BuildUtilsInfo buildUtilsInfo) {
        this.buildUtilsInfo = buildUtilsInfo;
    }

    @Override
    public void init(Map<String, String> params) {
        // A missing or non-numeric "majorVersion" makes parseInt throw, so the condition cannot be
        // set up without one.
        majorVersion = Integer.parseInt(params.get("majorVersion"));
        minorVersion = Integer.parseInt(params.getOrDefault("minorVersion", "0"));
    }

    @Override
    public void addToUrl(UrlBuilder urlBuilder) {
        int[] version = buildUtilsInfo.getVersionNumbers();
        // The major number decides first, and the minor is compared only when the majors are
        // equal: with threshold 8.5, host 9.0 and 8.5 give true and 8.4 gives false.
        boolean atLeast = version[0] > majorVersion || version[0] == majorVersion && version[1] >= minorVersion;
        urlBuilder.addToQueryString(key(), String.valueOf(atLeast));
    }

    @Override
    public boolean shouldDisplay(QueryParams params) {
        return Boolean.parseBoolean(params.get(key()));
    }

    /**
     * The key carries both thresholds, so conditions with different thresholds write differently
     * named parameters.
     */
    private String key() {
        return "jira-version-gte-" + majorVersion + "." + minorVersion;
    }
}
