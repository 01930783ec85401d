// Stand-in for the host's static component access (Jira is not available here): the start
// registers the host's components here, and the plug-in's components for the OSGi look-up.
package com.atlassian.jira.component;

import com.atlassian.jira.user.util.UserManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

public final class ComponentAccessor {
    private static final Map<Class<?>, Object> COMPONENTS = new ConcurrentHashMap<>();
    private static volatile Function<Class<?>, Object> osgiComponents = type -> null;

    private ComponentAccessor() {
    }

    public static <T> void register(Class<T> type, T component) {
        COMPONENTS.put(type, component);
    }

    public static void registerOSGiComponents(Function<Class<?>, Object> components) {
        osgiComponents = components;
    }

    // A component the start did not register here is looked up among the host's services.
    public static <T> T getComponent(Class<T> type) {
        Object component = COMPONENTS.get(type);
        return type.cast(component != null || osgiComponents == null ? component : osgiComponents.apply(type));
    }

    public static <T> T getOSGiComponentInstanceOfType(Class<T> type) {
        return type.cast(osgiComponents.apply(type));
    }

    public static UserManager getUserManager() {
        return getComponent(UserManager.class);
    }
}
