// Stand-in for the host's web resource framework (Jira is not available here): a condition that
// writes what it decides on into the resource URL's query (addToUrl) and decides from it.
package com.atlassian.webresource.spi.condition;

import java.util.Map;

public interface UrlReadingCondition {
    void init(Map<String, String> params);

    void addToUrl(UrlBuilder urlBuilder);

    boolean shouldDisplay(QueryParams params);
}
