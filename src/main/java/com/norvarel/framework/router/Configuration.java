/*
 * Collects module names through a Builder and freezes them into a read-only list for
 * Router.initialize. The builder keeps its own list, so each build() takes a snapshot that later
 * registerModules calls leave unchanged.
 */
package com.norvarel.framework.router;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * What {@link Router#initialize(Configuration)} sets up: the modules whose routes are registered.
 */
public class Configuration {

    private final List<String> modules;

    private Configuration(List<String> modules) {
        this.modules = Collections.unmodifiableList(modules);
    }

    List<String> getModules() {
        return modules;
    }

    public static class Builder {
        private final List<String> modules = new ArrayList<>();

        public Builder registerModules(String... names) {
            // Duplicate names are kept here; Router's set drops them.
            modules.addAll(Arrays.asList(names));
            return this;
        }

        public Configuration build() {
            return new Configuration(new ArrayList<>(modules));
        }
    }
}
