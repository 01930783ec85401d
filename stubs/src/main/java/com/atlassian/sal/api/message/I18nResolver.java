// Stand-in for the host's i18n resolver (Jira is not available here): reads the host's texts
// (host-i18n.properties) and the plug-in's i18n properties file; a key without text answers the
// key itself, as the host does.
package com.atlassian.sal.api.message;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Properties;

public class I18nResolver {
    private final Properties texts = new Properties();

    public I18nResolver(String resource) {
        load("host-i18n.properties");
        load(resource);
    }

    private void load(String resource) {
        try (InputStream in = I18nResolver.class.getClassLoader().getResourceAsStream(resource)) {
            if (in != null) {
                texts.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String getText(String key) {
        return texts.getProperty(key, key);
    }

    public String getText(String key, Serializable... arguments) {
        String text = getText(key);
        return arguments.length == 0 ? text : new MessageFormat(text.replace("'", "''")).format(arguments);
    }
}
