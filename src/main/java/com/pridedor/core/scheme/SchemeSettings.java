package com.pridedor.core.scheme;

import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.pridedor.platform.api.user.TempoUser;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.Properties;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Schemes of one kind read from the settings file "/{kind}-schemes.properties": each scheme's
 * settings under "{kind}.{id}.", the default scheme's id under "{kind}.default". Which scheme a
 * user was moved to is kept in plugin settings under the user's key.
 */
public class SchemeSettings {
    private final String kind;
    private final PluginSettingsFactory pluginSettingsFactory;
    private final SortedMap<Integer, Map<String, String>> schemes = new TreeMap<>();
    private final int defaultId;

    public SchemeSettings(String kind, PluginSettingsFactory pluginSettingsFactory) {
        this.kind = kind;
        this.pluginSettingsFactory = pluginSettingsFactory;
        Properties properties = new Properties();
        try (InputStream in = getClass().getResourceAsStream("/" + kind + "-schemes.properties")) {
            properties.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        for (String key : properties.stringPropertyNames()) {
            String[] parts = key.split("\\.", 3);
            if (parts.length == 3 && parts[1].matches("\\d+")) {
                schemes.computeIfAbsent(Integer.valueOf(parts[1]), id -> new TreeMap<>()).put(parts[2], properties.getProperty(key).trim());
            }
        }
        defaultId = Integer.parseInt(properties.getProperty(kind + ".default").trim());
    }

    /**
     * Each scheme's settings by id, the "{kind}.{id}." prefix taken off their keys.
     */
    public SortedMap<Integer, Map<String, String>> getSchemes() {
        return schemes;
    }

    public int getDefaultId() {
        return defaultId;
    }

    /**
     * The scheme the user was moved to, or the default one when the user never was or that scheme
     * is no longer in the file.
     */
    public int getUserSchemeId(TempoUser user) {
        Object stored = pluginSettingsFactory.createGlobalSettings().get(settingKey(user));
        return stored != null && schemes.containsKey(Integer.valueOf(stored.toString())) ? Integer.parseInt(stored.toString()) : defaultId;
    }

    public void setUserSchemeId(TempoUser user, int schemeId) {
        pluginSettingsFactory.createGlobalSettings().put(settingKey(user), String.valueOf(schemeId));
    }

    private String settingKey(TempoUser user) {
        return "com.pridedor." + kind + ".scheme.user." + user.getKey();
    }
}
