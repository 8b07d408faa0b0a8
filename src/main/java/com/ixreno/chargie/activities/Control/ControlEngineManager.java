package com.ixreno.chargie.activities.Control;

import java.util.HashMap;

/**
 * Maps an engine's hashCode back to the engine, so an int carried in an alarm intent can find it.
 */
public class ControlEngineManager {
    private static ControlEngineManager instance;
    // Held strongly: a WeakHashMap dropped an entry as soon as its boxed key was collected. Each
    // engine unregisters itself in destroy.
    private final HashMap<Integer, ControlEngine> engineMap;

    private ControlEngineManager() {
        engineMap = new HashMap<>();
    }

    public static synchronized ControlEngineManager getInstance() {
        if (instance == null) {
            instance = new ControlEngineManager();
        }
        return instance;
    }

    public void registerControlEngine(ControlEngine engine) {
        // Engines with equal hashCodes overwrite each other, and lookup returns only the last one
        // registered.
        engineMap.put(engine.hashCode(), engine);
    }

    public void unregisterControlEngine(ControlEngine engine) {
        engineMap.remove(engine.hashCode());
    }

    public ControlEngine getControlEngineByHashCode(int hashCode) {
        return engineMap.get(hashCode);
    }
}
