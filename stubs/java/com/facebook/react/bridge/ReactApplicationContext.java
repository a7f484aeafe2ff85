// Stands in for the React Native runtime (com.facebook.react): the part of its bridge API that the
// com.dramevex modules and their host use. The real bridge loads native libraries that do not run on the JVM.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The context the modules live in. It wraps the application context. The host plays the JS side:
 * it registers the JS modules (the event emitter) with registerJSModule and reports the activity
 * lifecycle with onHostResume.
 */
public class ReactApplicationContext extends ContextWrapper {

    private final CopyOnWriteArraySet<LifecycleEventListener> lifecycleEventListeners = new CopyOnWriteArraySet<>();
    private final Map<Class<? extends JavaScriptModule>, JavaScriptModule> jsModules = new ConcurrentHashMap<>();
    private volatile boolean resumed;

    public ReactApplicationContext(Context context) {
        super(context.getApplicationContext());
    }

    /**
     * A listener added while the host is resumed hears onHostResume at once, as in React Native.
     */
    public void addLifecycleEventListener(LifecycleEventListener listener) {
        lifecycleEventListeners.add(listener);
        if (hasActiveCatalystInstance() && resumed) {
            listener.onHostResume();
        }
    }

    /**
     * The JS runtime counts as running once the host has registered at least one JS module.
     */
    public boolean hasActiveCatalystInstance() {
        return !jsModules.isEmpty();
    }

    /**
     * Host side: registers the object that receives calls made on a JS module.
     */
    public <T extends JavaScriptModule> void registerJSModule(Class<T> moduleInterface, T module) {
        jsModules.put(moduleInterface, module);
    }

    public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
        JavaScriptModule module = jsModules.get(jsInterface);
        if (module == null) {
            throw new IllegalStateException("Tried to access a JS module before the React instance was fully set up: "
                    + jsInterface.getName());
        }
        return jsInterface.cast(module);
    }

    public void onHostResume(Activity activity) {
        resumed = true;
        for (LifecycleEventListener listener : lifecycleEventListeners) {
            listener.onHostResume();
        }
    }
}
