/*
 * Hands React Native the four SDK modules, each built on the bridge context it is given.
 */
package com.dramevex;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers the SDK's modules with React Native.
 */
public class LPAVSReactPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Each call builds new module instances in a fixed order; nothing is shared between calls
        // or contexts.
        List<NativeModule> modules = new ArrayList<>();
        modules.add(new LPAVSPlayerRN(reactContext));
        modules.add(new LPAlexaAccountRN(reactContext));
        modules.add(new LPAVSBTManagerRN(reactContext));
        modules.add(new LPAVSOTAManagerRN(reactContext));
        return modules;
    }
}
