// Stands in for the React Native runtime (com.facebook.react): the part of its bridge API that the
// com.dramevex modules and their host use. The real bridge loads native libraries that do not run on the JVM.
package com.facebook.react.bridge;

/**
 * Marks an interface whose implementation lives on the JS side (here: whatever the host registers).
 */
public interface JavaScriptModule {
}
