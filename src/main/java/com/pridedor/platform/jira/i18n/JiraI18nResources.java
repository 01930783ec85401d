/*
 * Looks texts up through the SAL I18nResolver and reads the locale from the host's authentication
 * context.
 */
package com.pridedor.platform.jira.i18n;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.sal.api.message.I18nResolver;
import com.pridedor.platform.api.i18n.I18nResources;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Locale;

import org.springframework.stereotype.Component;

/**
 * The plug-in's texts from the host's i18n resolver; arguments are shown as their strings.
 */
@Component
public class JiraI18nResources implements I18nResources {
    private final I18nResolver i18nResolver;
    private final JiraAuthenticationContext authenticationContext;

    public JiraI18nResources(I18nResolver i18nResolver, JiraAuthenticationContext authenticationContext) {
        this.i18nResolver = i18nResolver;
        this.authenticationContext = authenticationContext;
    }

    @Override
    public String getText(String key) {
        return i18nResolver.getText(key);
    }

    @Override
    public String getText(String key, Object... arguments) {
        // Each argument goes through String.valueOf to fit the resolver's Serializable arguments:
        // a null becomes the text "null" and a number such as 10000 is passed as the text "10000".
        return i18nResolver.getText(key, Arrays.stream(arguments).map(String::valueOf).toArray(Serializable[]::new));
    }

    @Override
    public Locale getLocale() {
        // Follows the current request's user, so one instance of this component can answer
        // differently from call to call.
        return authenticationContext.getLocale();
    }
}
