package com.jb.smartkit.smartdatabase.utils;

import java.lang.reflect.Constructor;

public final class LibUtils {

    private LibUtils() {
    }

    /**
     * Creates a new instance through the no-argument constructor, also one that is not public.
     *
     * @param clazz class to instantiate
     * @return new instance
     */
    public static <T> T createInstanceOf(Class<T> clazz) {
        try {
            Constructor<T> constructor = clazz.getDeclaredConstructor();
            // This lets private and package-private constructors work, like those of the test
            // models.
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (Exception e) {
            // Any failure, including a class without a no-argument constructor, becomes an
            // unchecked exception that names the class.
            throw new RuntimeException("Can not create instance of " + clazz.getName(), e);
        }
    }
}
