// Stand-in for the host's plug-in framework (Jira is not available here): the <plugin-info> of a
// plug-in's descriptor.
package com.atlassian.plugin;

public class PluginInformation {
    private final String version;

    public PluginInformation(String version) {
        this.version = version;
    }

    public String getVersion() {
        return version;
    }
}
