/*
 * Starts a full rebuild of the user index when the plugin with one fixed key is enabled, at most
 * once per thirty minutes. The time of the last rebuild is kept as a formatted string in plugin
 * settings under a fixed namespace and key. It is read back on each enable event, and a missing,
 * blank or unparseable value counts as never indexed. The listener registers with the event
 * publisher after Spring setup and unregisters on destroy.
 */
package com.pridedor.team.indexing.listeners;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.pridedor.platform.api.time.SystemTime;
import com.pridedor.team.indexing.UserIndexWriteService;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.Minutes;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.springframework.stereotype.Component;

@Component
public class PluginEnabledListenerImpl implements PluginEnabledListener {
    private static final String CONFIG_KEY = "Tempo.EventConfig";
    private static final String PROPERTY_KEY = "UsersIndexedTimestamp";

    private final UserIndexWriteService userIndexWriteService;
    private final EventPublisher eventPublisher;
    private final Logger logger = Logger.getLogger(PluginEnabledListenerImpl.class);
    private final PluginSettings pluginSettings;
    private final SystemTime systemTime;

    public PluginEnabledListenerImpl(UserIndexWriteService userIndexWriteService,
                                     EventPublisher eventPublisher,
                                     PluginSettingsFactory pluginSettingsFactory,
                                     SystemTime systemTime) {
        this.userIndexWriteService = userIndexWriteService;
        this.eventPublisher = eventPublisher;
        // The settings object is bound once to CONFIG_KEY; every read and write of PROPERTY_KEY
        // goes through it.
        this.pluginSettings = pluginSettingsFactory.createSettingsForKey(CONFIG_KEY);
        this.systemTime = systemTime;
    }

    @Override
    @EventListener
    public void onPluginInstalled(PluginEnabledEvent enabledEvent) {
        // Enable events for every other plugin are ignored.
        if (enabledEvent.getPlugin().getKey().equals("com.pridedor.tempo-teams")) {
            DateTime lastIndexedAt = getLastIndexedTime();
            DateTime now = systemTime.currentSystemTime();
            logger.debug("Got install event. Last indexed users at: " + lastIndexedAt);

            // minutesBetween counts whole minutes, so the gap must reach 31: last at 10:00:00 and
            // now 10:30:59 gives 30 and skips, while 10:31:00 gives 31 and reindexes.
            if (lastIndexedAt == null || Minutes.minutesBetween(lastIndexedAt, now).isGreaterThan(Minutes.minutes(30))) {
                logger.debug("Re-indexing users...");
                // The timestamp is written before indexAll runs, so it marks when a rebuild
                // started, not when it finished.
                setLastIndexedTime(now);
                userIndexWriteService.indexAll();
            }
        }
    }

    private DateTime getLastIndexedTime() {
        String lastIndexed = (String) pluginSettings.get(PROPERTY_KEY);

        try {
            return StringUtils.isNotBlank(lastIndexed) ? getDateTimeFormatter().parseDateTime(lastIndexed) : null;
        } catch (IllegalArgumentException e) {
            // A stored value that does not match the pattern yields null, which forces a rebuild
            // on this enable.
            return null;
        }
    }

    private void setLastIndexedTime(DateTime lastIndexed) {
        pluginSettings.put(PROPERTY_KEY, getDateTimeFormatter().print(lastIndexed));
    }

    private DateTimeFormatter getDateTimeFormatter() {
        // The pattern keeps second precision and no zone, so milliseconds are dropped and the
        // stored value is parsed back in the default zone.
        return DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
    }

    @Override
    public void destroy() throws Exception {
        eventPublisher.unregister(this);
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        eventPublisher.register(this);
    }
}
