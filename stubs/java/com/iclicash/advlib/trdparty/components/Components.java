// Stand-in for the CPC ad SDK's Components registry, not served by any registry: the app registers
// factories for the views the SDK would create by name (e.g. its video player).
package com.iclicash.advlib.trdparty.components;

import java.util.HashMap;
import java.util.Map;

public class Components {
    private static final Components INSTANCE = new Components();
    private final Map<String, ComponentCallback> components = new HashMap<>();

    public static Components getInstance() {
        return INSTANCE;
    }

    public synchronized void putComponents(String name, ComponentCallback callback) {
        components.put(name, callback);
    }

    /**
     * What the SDK does when it needs a view of a registered kind: the registered factory's
     * instance for the params, or null when no factory is registered under the name.
     */
    public <T> T newInstance(String name, Object... params) {
        ComponentCallback callback;
        synchronized (this) {
            callback = components.get(name);
        }
        return callback == null ? null : callback.<T>newInstance(params);
    }

    public interface ComponentCallback {
        <T> T newInstance(Object... params);
    }
}
