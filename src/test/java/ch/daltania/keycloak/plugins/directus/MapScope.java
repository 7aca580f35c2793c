/*
 * Serves plug-in options from a map, so tests can set them without a Keycloak configuration. get
 * returns null for an absent key. Nested scopes and the root scope are unsupported.
 */
package ch.daltania.keycloak.plugins.directus;

import java.util.Map;
import java.util.Set;

import org.keycloak.Config;

/**
 * A Keycloak config scope of the tests, reading the plug-in's options from a map.
 */
class MapScope extends Config.AbstractScope {

    /**
     * Held, not copied, so changes to the map after construction stay visible through this scope.
     */
    private final Map<String, String> values;

    MapScope(Map<String, String> values) {
        this.values = values;
    }

    @Override
    public String get(String key) {
        return values.get(key);
    }

    @Override
    public Set<String> getPropertyNames() {
        return values.keySet();
    }

    @Override
    public Config.Scope scope(String... scope) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Config.Scope root() {
        throw new UnsupportedOperationException();
    }
}
