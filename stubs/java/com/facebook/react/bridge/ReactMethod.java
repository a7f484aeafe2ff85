// Stands in for the React Native runtime (com.facebook.react): the part of its bridge API that the
// com.dramevex modules and their host use. The real bridge loads native libraries that do not run on the JVM.
package com.facebook.react.bridge;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a module method JS may call. Kept at run time so the host finds the methods by reflection.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ReactMethod {
}
