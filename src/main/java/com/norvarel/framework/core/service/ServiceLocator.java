package com.norvarel.framework.core.service;

import java.util.HashMap;
import java.util.Map;

/**
 * The registry of services: an api class maps to the implementation declared with
 * {@link QkServiceDeclare}. Implementations are registered once at application start with
 * {@link #register(Class)} and looked up with {@link #getService(Class)}.
 */
public class ServiceLocator {

    private static final Map<Class<?>, Entry> SERVICES = new HashMap<>();

    private static final class Entry {
        final Class<?> implementation;
        final boolean singleton;
        Object instance;

        Entry(Class<?> implementation, boolean singleton) {
            this.implementation = implementation;
            this.singleton = singleton;
        }
    }

    /**
     * Registers a class annotated with {@link QkServiceDeclare} as the implementation of its api.
     * A later registration for the same api replaces the earlier one.
     */
    public static synchronized void register(Class<?> implementation) {
        QkServiceDeclare declare = implementation.getAnnotation(QkServiceDeclare.class);
        if (declare == null) {
            throw new IllegalArgumentException(implementation.getName() + " has no @QkServiceDeclare");
        }
        if (!declare.api().isAssignableFrom(implementation)) {
            throw new IllegalArgumentException(implementation.getName() + " does not implement " + declare.api().getName());
        }
        SERVICES.put(declare.api(), new Entry(implementation, declare.singleton()));
    }

    /**
     * Returns the implementation registered for the api: the shared instance of a singleton
     * service, else a new instance. Throws IllegalStateException when no implementation is
     * registered.
     */
    public static synchronized <T> T getService(Class<T> api) {
        Entry entry = SERVICES.get(api);
        if (entry == null) {
            throw new IllegalStateException("no service registered for " + api.getName());
        }
        if (entry.singleton) {
            if (entry.instance == null) {
                entry.instance = newInstance(entry.implementation);
            }
            return api.cast(entry.instance);
        }
        return api.cast(newInstance(entry.implementation));
    }

    private static Object newInstance(Class<?> implementation) {
        try {
            java.lang.reflect.Constructor<?> constructor = implementation.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + implementation.getName(), e);
        }
    }
}
