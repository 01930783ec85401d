// Stand-in for the host's event publisher (Jira is not available here): register(listener), then
// publish(event) calls each registered method annotated @EventListener whose one parameter type fits.
package com.atlassian.event.api;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class EventPublisher {
    private final Set<Object> listeners = new CopyOnWriteArraySet<>();

    public void register(Object listener) {
        listeners.add(listener);
    }

    public void unregister(Object listener) {
        listeners.remove(listener);
    }

    // The annotation may stand on the method or on the interface or superclass method it implements.
    private static boolean isListenerMethod(Class<?> type, Method method) {
        if (type == null) {
            return false;
        }
        try {
            if (type.getDeclaredMethod(method.getName(), method.getParameterTypes()).isAnnotationPresent(EventListener.class)) {
                return true;
            }
        } catch (NoSuchMethodException e) {
            // not declared here
        }
        for (Class<?> parent : type.getInterfaces()) {
            if (isListenerMethod(parent, method)) {
                return true;
            }
        }
        return isListenerMethod(type.getSuperclass(), method);
    }

    public void publish(Object event) {
        for (Object listener : listeners) {
            for (Method method : listener.getClass().getMethods()) {
                if (method.getParameterCount() == 1 && isListenerMethod(listener.getClass(), method)
                        && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(listener, event);
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    } catch (InvocationTargetException e) {
                        throw new IllegalStateException("Listener " + method + " failed", e.getCause());
                    }
                }
            }
        }
    }
}
