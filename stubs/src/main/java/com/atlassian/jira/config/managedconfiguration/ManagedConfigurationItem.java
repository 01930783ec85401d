// Stand-in for the host (Jira is not available here): whether a configuration item (here a custom
// field, by id) is managed by a plug-in, and who may still change it.
package com.atlassian.jira.config.managedconfiguration;

/**
 * Keeps only the item's id, managed flag and access level, whereas Jira's item also records its
 * item type and the source that manages it.
 */
public final class ManagedConfigurationItem {
    private final String itemId;
    private final boolean managed;
    private final ConfigurationItemAccessLevel accessLevel;

    public ManagedConfigurationItem(String itemId, boolean managed, ConfigurationItemAccessLevel accessLevel) {
        this.itemId = itemId;
        this.managed = managed;
        this.accessLevel = accessLevel;
    }

    public String getItemId() {
        return itemId;
    }

    public boolean isManaged() {
        return managed;
    }

    public ConfigurationItemAccessLevel getConfigurationItemAccessLevel() {
        return accessLevel;
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder {
        private final String itemId;
        private boolean managed;
        private ConfigurationItemAccessLevel accessLevel;

        private Builder(ManagedConfigurationItem item) {
            this.itemId = item.itemId;
            this.managed = item.managed;
            this.accessLevel = item.accessLevel;
        }

        public Builder setManaged(boolean managed) {
            this.managed = managed;
            return this;
        }

        public Builder setConfigurationItemAccessLevel(ConfigurationItemAccessLevel accessLevel) {
            this.accessLevel = accessLevel;
            return this;
        }

        public ManagedConfigurationItem build() {
            return new ManagedConfigurationItem(itemId, managed, accessLevel);
        }
    }
}
