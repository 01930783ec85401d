// Stand-in for the host (Jira is not available here): only the members the plug-in calls.
package com.atlassian.jira.issue.fields.rest.json;

public class JsonType {
    private final String type;
    private final String items;
    private final String custom;
    private final Long customId;

    public JsonType(String type, String items, String custom, Long customId) {
        this.type = type;
        this.items = items;
        this.custom = custom;
        this.customId = customId;
    }

    public String getType() {
        return type;
    }

    public String getItems() {
        return items;
    }

    public String getCustom() {
        return custom;
    }

    public Long getCustomId() {
        return customId;
    }
}
