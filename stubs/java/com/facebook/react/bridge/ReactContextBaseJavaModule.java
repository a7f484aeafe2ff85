// Stands in for the React Native runtime (com.facebook.react): the part of its bridge API that the
// com.dramevex modules and their host use. The real bridge loads native libraries that do not run on the JVM.
package com.facebook.react.bridge;

import java.util.Map;

/**
 * Base of a native module; the modules keep their ReactApplicationContext themselves.
 */
public abstract class ReactContextBaseJavaModule implements NativeModule {

    public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
    }

    /**
     * Constants exported to JS with the module; null when there are none.
     */
    public Map<String, Object> getConstants() {
        return null;
    }
}
