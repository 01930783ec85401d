// Stand-in for the host's plug-in settings (Jira is not available here): global settings kept in
// the host's database, so that they survive a restart. A value is a String or a List of Strings.
package com.atlassian.sal.api.pluginsettings;

import com.atlassian.jira.standin.Jdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.sql.DataSource;

/**
 * Every value is written with put and read back with get from the PLUGIN_SETTINGS table; the key
 * is the namespace plus '#', or no prefix for the global settings.
 */
public class PluginSettingsFactory {
    private static final String LIST_PREFIX = "#java.util.List\n";
    private final DataSource dataSource;

    public PluginSettingsFactory(DataSource dataSource) {
        this.dataSource = dataSource;
        update("CREATE TABLE IF NOT EXISTS \"PLUGIN_SETTINGS\" (\"SETTING_KEY\" VARCHAR(255) PRIMARY KEY, \"SETTING_VALUE\" CLOB)");
    }

    public PluginSettings createGlobalSettings() {
        return createSettingsForKey(null);
    }

    /**
     * Settings of one namespace (a plug-in's own key): kept apart from the global ones and from
     * other namespaces' by a prefix of their keys.
     */
    public PluginSettings createSettingsForKey(String namespace) {
        String prefix = namespace == null ? "" : namespace + "#";
        return new PluginSettings() {
            public Object get(String key) {
                try (Connection c = dataSource.getConnection();
                     PreparedStatement s = c.prepareStatement("SELECT \"SETTING_VALUE\" FROM \"PLUGIN_SETTINGS\" WHERE \"SETTING_KEY\" = ?")) {
                    s.setString(1, prefix + key);
                    try (ResultSet rs = s.executeQuery()) {
                        return rs.next() ? decode(rs.getString(1)) : null;
                    }
                } catch (SQLException e) {
                    throw new IllegalStateException(e);
                }
            }

            public Object put(String key, Object value) {
                Object old = get(key);
                if (value == null) {
                    update("DELETE FROM \"PLUGIN_SETTINGS\" WHERE \"SETTING_KEY\" = ?", prefix + key);
                } else {
                    update("MERGE INTO \"PLUGIN_SETTINGS\" KEY (\"SETTING_KEY\") VALUES (?, ?)", prefix + key, encode(value));
                }
                return old;
            }

            public Object remove(String key) {
                return put(key, null);
            }
        };
    }

    /**
     * Any value that is not a List is stored as its toString() and read back as a String; SAL
     * accepts only String, List, Map or Properties values and gives Maps and Properties back as
     * such.
     */
    private static String encode(Object value) {
        if (value instanceof List) {
            StringBuilder text = new StringBuilder(LIST_PREFIX);
            for (Object item : (List<?>) value) {
                text.append(item).append('\n');
            }
            return text.toString();
        }
        return value.toString();
    }

    private static Object decode(String text) {
        if (text != null && text.startsWith(LIST_PREFIX)) {
            String items = text.substring(LIST_PREFIX.length());
            return items.isEmpty() ? new ArrayList<String>() : new ArrayList<>(Arrays.asList(items.split("\n")));
        }
        return text;
    }

    private void update(String sql, Object... params) {
        Jdbc.update(dataSource, sql, params);
    }
}
