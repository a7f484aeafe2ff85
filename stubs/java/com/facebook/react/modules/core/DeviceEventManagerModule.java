// Stands in for the React Native runtime (com.facebook.react): the part of its bridge API that the
// com.dramevex modules and their host use. The real bridge loads native libraries that do not run on the JVM.
package com.facebook.react.modules.core;

import com.facebook.react.bridge.JavaScriptModule;

public class DeviceEventManagerModule {

    /**
     * The JS event emitter. Modules get it with ReactApplicationContext.getJSModule; the host
     * registers the implementation that receives the events.
     */
    public interface RCTDeviceEventEmitter extends JavaScriptModule {
        void emit(String eventName, Object data);
    }
}
