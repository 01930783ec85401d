// Stand-in for the host's plug-in registry (Jira is not available here): the only plug-in
// installed and enabled is the one the start loads (Jira Software is not installed), with the
// modules its descriptor declares. Enabling a plug-in publishes the framework's event, as the
// host does.
package com.atlassian.plugin;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.event.events.PluginEnabledEvent;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.stream.Collectors;

public class PluginAccessor {
    private final Set<String> enabledPluginKeys = new CopyOnWriteArraySet<>();
    private final Map<ModuleDescriptor<?>, String> pluginKeysByModule = new ConcurrentHashMap<>();
    private final Map<String, Plugin> plugins = new ConcurrentHashMap<>();
    private final EventPublisher eventPublisher;

    public PluginAccessor(EventPublisher eventPublisher) {
        this.eventPublisher = eventPublisher;
    }

    public void installPlugin(Plugin plugin) {
        plugins.put(plugin.getKey(), plugin);
    }

    /**
     * Null when no plug-in of this key is installed.
     */
    public Plugin getPlugin(String pluginKey) {
        return plugins.get(pluginKey);
    }

    public void enablePlugin(String pluginKey) {
        if (enabledPluginKeys.add(pluginKey)) {
            eventPublisher.publish(new PluginEnabledEvent(getPlugin(pluginKey)));
        }
    }

    public boolean isPluginEnabled(String pluginKey) {
        return enabledPluginKeys.contains(pluginKey);
    }

    public void addModuleDescriptor(String pluginKey, ModuleDescriptor<?> moduleDescriptor) {
        pluginKeysByModule.put(moduleDescriptor, pluginKey);
    }

    /**
     * The modules of this descriptor class whose plug-in is enabled.
     */
    public <D extends ModuleDescriptor<?>> List<D> getEnabledModuleDescriptorsByClass(Class<D> descriptorClazz) {
        return pluginKeysByModule.entrySet().stream()
                .filter(entry -> descriptorClazz.isInstance(entry.getKey()) && isPluginEnabled(entry.getValue()))
                .map(entry -> descriptorClazz.cast(entry.getKey()))
                .collect(Collectors.toList());
    }
}
