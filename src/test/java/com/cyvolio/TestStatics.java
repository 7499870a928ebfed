package com.cyvolio;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/** Clears the static singletons of the given classes, which outlive a Robolectric test. */
public final class TestStatics {
    private TestStatics() {
    }

    public static void reset(Class<?>... classes) {
        try {
            for (Class<?> c : classes) {
                for (Field f : c.getDeclaredFields()) {
                    int m = f.getModifiers();
                    if (Modifier.isStatic(m) && !Modifier.isFinal(m) && !f.getType().isPrimitive()) {
                        f.setAccessible(true);
                        f.set(null, null);
                    }
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
