// Stands in for the React Native runtime (com.facebook.react): the part of its bridge API that the
// com.dramevex modules and their host use. The real bridge loads native libraries that do not run on the JVM.
package com.facebook.react.bridge;

import java.util.HashMap;

/**
 * A map the Java side fills before it crosses the bridge.
 */
public interface WritableMap {
    void putBoolean(String key, boolean value);

    void putDouble(String key, double value);

    void putInt(String key, int value);

    void putString(String key, String value);

    void putMap(String key, WritableMap value);

    /**
     * The map as the JS side reads it, nested maps included.
     */
    HashMap<String, Object> toHashMap();
}
