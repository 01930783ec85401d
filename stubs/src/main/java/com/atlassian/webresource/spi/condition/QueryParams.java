// Stand-in for the host's web resource framework (Jira is not available here): the query params
// a URL-reading condition decides from.
package com.atlassian.webresource.spi.condition;

import java.util.Map;

public final class QueryParams {
    private final Map<String, String> params;

    private QueryParams(Map<String, String> params) {
        this.params = params;
    }

    public static QueryParams of(Map<String, String> params) {
        return new QueryParams(params);
    }

    public String get(String key) {
        return params.get(key);
    }
}
