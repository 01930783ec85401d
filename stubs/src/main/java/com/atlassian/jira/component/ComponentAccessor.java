// Stand-in for the host's static component access (Jira is not available here): the start
// registers the host's components here.
package com.atlassian.jira.component;

import com.atlassian.jira.user.util.UserManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ComponentAccessor {
    private static final Map<Class<?>, Object> COMPONENTS = new ConcurrentHashMap<>();

    private ComponentAccessor() {
    }

    public static <T> void register(Class<T> type, T component) {
        COMPONENTS.put(type, component);
    }

    public static <T> T getComponent(Class<T> type) {
        return type.cast(COMPONENTS.get(type));
    }

    public static UserManager getUserManager() {
        return getComponent(UserManager.class);
    }
}
