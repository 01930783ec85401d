// Stand-in for the host's application properties (Jira is not available here): the host's
// defaults, in memory.
package com.atlassian.jira.config.properties;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ApplicationProperties {
    private final Map<String, String> properties = new ConcurrentHashMap<>(Map.of(
            "jira.ajax.autocomplete.limit", "20",
            "jira.option.emailvisible", "show"));

    public String getDefaultBackedString(String key) {
        return properties.get(key);
    }

    public void setString(String key, String value) {
        properties.put(key, value);
    }
}
