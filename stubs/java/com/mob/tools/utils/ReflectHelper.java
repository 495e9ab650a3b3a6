// Stand-in for MobTools' ReflectHelper, not served by any registry: only the member this app
// calls. Reads a declared field of the object's class or of one of its superclasses.
package com.mob.tools.utils;

import java.lang.reflect.Field;

public class ReflectHelper {

    public static Object getInstanceField(Object receiver, String fieldName) throws Throwable {
        Class<?> clazz = receiver.getClass();
        while (clazz != null) {
            try {
                Field field = clazz.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field.get(receiver);
            } catch (NoSuchFieldException e) {
                clazz = clazz.getSuperclass();
            }
        }
        throw new NoSuchFieldException(fieldName);
    }
}
