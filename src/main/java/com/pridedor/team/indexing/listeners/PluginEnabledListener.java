/*
 * Declares the plugin-enabled callback used to trigger a full user reindex, with Spring lifecycle
 * hooks for registering and unregistering it.
 */
package com.pridedor.team.indexing.listeners;

import com.atlassian.event.api.EventListener;
import com.atlassian.plugin.event.events.PluginEnabledEvent;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

public interface PluginEnabledListener extends InitializingBean,DisposableBean{
    @EventListener
    void onPluginInstalled(PluginEnabledEvent installedEvent);
}
