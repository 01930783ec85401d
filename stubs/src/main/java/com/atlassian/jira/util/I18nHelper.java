// Stand-in for the host's i18n helper (Jira is not available here): the texts of the host's i18n
// resolver, which reads the plug-in's i18n properties.
package com.atlassian.jira.util;

import com.atlassian.sal.api.message.I18nResolver;

import java.io.Serializable;
import java.util.Arrays;

public class I18nHelper {
    private final I18nResolver resolver;

    public I18nHelper(I18nResolver resolver) {
        this.resolver = resolver;
    }

    public String getText(String key) {
        return resolver.getText(key);
    }

    public String getText(String key, Object... arguments) {
        return resolver.getText(key, Arrays.stream(arguments).map(String::valueOf).toArray(Serializable[]::new));
    }
}
