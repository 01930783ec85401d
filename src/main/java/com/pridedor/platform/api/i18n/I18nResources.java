package com.pridedor.platform.api.i18n;

import java.util.Locale;

/**
 * The plug-in's translated texts, by key, in the current user's locale.
 */
public interface I18nResources {
    String getText(String key);

    String getText(String key, Object... arguments);

    Locale getLocale();
}
