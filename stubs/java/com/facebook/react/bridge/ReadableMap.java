// Stands in for the React Native runtime (com.facebook.react): the part of its bridge API that the
// com.dramevex modules and their host use. The real bridge loads native libraries that do not run on the JVM.
package com.facebook.react.bridge;

import java.util.HashMap;

/**
 * A map passed across the bridge, as JS reads it.
 */
public interface ReadableMap {
    boolean hasKey(String name);

    boolean isNull(String name);

    boolean getBoolean(String name);

    double getDouble(String name);

    int getInt(String name);

    String getString(String name);

    ReadableMap getMap(String name);

    HashMap<String, Object> toHashMap();
}
