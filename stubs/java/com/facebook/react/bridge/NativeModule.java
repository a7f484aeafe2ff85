// Stands in for the React Native runtime (com.facebook.react): the part of its bridge API that the
// com.dramevex modules and their host use. The real bridge loads native libraries that do not run on the JVM.
package com.facebook.react.bridge;

/**
 * A Java module JS calls by its name.
 */
public interface NativeModule {
    String getName();

    /**
     * Called when the React instance the module belongs to is torn down, as on a reload.
     */
    default void onCatalystInstanceDestroy() {
    }
}
