/* Hands out one shared instance per class. */
package kd.fi.cas.helper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SimpleBeanFactory {

    private static final Map<Class<?>, Object> BEANS = new ConcurrentHashMap<>();

    // Created on first request through the class's no-arg constructor.
    public static <T> T getBean(Class<T> clazz) {
        return clazz.cast(BEANS.computeIfAbsent(clazz, c -> {
            try {
                return c.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create " + c.getName(), e);
            }
        }));
    }
}
