package com.dorderix.otnav;

import java.lang.reflect.Method;

import stubs.Engine;

/** For the tests: calls as the engine makes them on Odyssey (by reflection for the private ones), and what reached it. */
final class EngineCalls {

    private EngineCalls() {
    }

    /** Calls Odyssey's method of that name and number of arguments on the target (a class for static ones). */
    static Object call(Object target, String name, Object... args) throws Exception {
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        // The first declared method with a matching name and argument count wins, so overloads are
        // not told apart by type. Inherited methods are not searched.
        for (Method method : type.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                // The receiver is null for static methods. Anything the method throws arrives
                // wrapped in InvocationTargetException.
                return method.invoke(target instanceof Class ? null : target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Sets a value in the engine's config store, as the engine does. */
    static void setConfig(String store, String section, String key, String value) throws Exception {
        call(Odyssey.class, "SetValueToConfigStore", store, section, key, value);
    }

    /** A value of the engine's config store, or the default. */
    static String config(String store, String section, String key, String defaultValue) throws Exception {
        return (String) call(Odyssey.class, "GetValueFromConfigStore", store, section, key, defaultValue);
    }

    /** The lines that the engine stand-in printed since the last call: what reached the engine. */
    static String received() throws ClassNotFoundException {
        Class.forName(Odyssey.class.getName()); // Odyssey loads the engine
        return Engine.takeReceived();
    }
}
