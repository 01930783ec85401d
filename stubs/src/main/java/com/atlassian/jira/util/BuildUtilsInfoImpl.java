// Stand-in for the host's build information (Jira is not available here): the version of the host
// this stand-in plays.
package com.atlassian.jira.util;

import java.util.Arrays;

public class BuildUtilsInfoImpl implements BuildUtilsInfo {
    private static final String VERSION = "8.20.0";
    private static final String BUILD_NUMBER = "820000";

    @Override
    public String getVersion() {
        return VERSION;
    }

    @Override
    public int[] getVersionNumbers() {
        return Arrays.stream(VERSION.split("\\.")).mapToInt(Integer::parseInt).toArray();
    }

    @Override
    public String getBuildInformation() {
        return VERSION + "#" + BUILD_NUMBER;
    }
}
