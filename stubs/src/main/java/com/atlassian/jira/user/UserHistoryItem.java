// Stand-in for the host (Jira is not available here): only the members the plug-in calls.
package com.atlassian.jira.user;

import java.util.Objects;

/**
 * Unlike the host's item, this one carries no last-viewed time, so code that reads when an entity
 * was last seen has nothing to read here.
 */
public class UserHistoryItem {
    private final Type type;
    private final String entityId;

    public UserHistoryItem(Type type, String entityId) {
        this.type = type;
        this.entityId = entityId;
    }

    public Type getType() {
        return type;
    }

    public String getEntityId() {
        return entityId;
    }

    public static final class Type {
        private final String name;

        public Type(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public boolean equals(Object o) {
            return o instanceof Type && name.equals(((Type) o).name);
        }

        public int hashCode() {
            return name.hashCode();
        }
    }

    public boolean equals(Object o) {
        return o instanceof UserHistoryItem && type.equals(((UserHistoryItem) o).type) && Objects.equals(entityId, ((UserHistoryItem) o).entityId);
    }

    public int hashCode() {
        return Objects.hash(type, entityId);
    }
}
