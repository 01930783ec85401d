// Stand-in for the host (Jira is not available here): only the members the plug-in calls.
package com.atlassian.jira.web.bean;

public class PagerFilter {
    private final int max;

    private PagerFilter(int max) {
        this.max = max;
    }

    public static PagerFilter getUnlimitedFilter() {
        return new PagerFilter(Integer.MAX_VALUE);
    }

    public int getMax() {
        return max;
    }
}
