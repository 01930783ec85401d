// Stand-in for the host's web resource framework (Jira is not available here): the query params
// a URL-reading condition adds.
package com.atlassian.webresource.spi.condition;

import java.util.LinkedHashMap;
import java.util.Map;

public class UrlBuilder {
    private final Map<String, String> queryParams = new LinkedHashMap<>();

    public void addToQueryString(String key, String value) {
        queryParams.put(key, value);
    }

    public Map<String, String> getQueryParams() {
        return queryParams;
    }
}
