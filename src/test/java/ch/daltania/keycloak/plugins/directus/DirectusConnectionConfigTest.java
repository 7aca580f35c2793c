/*
 * Checks how DirectusConnectionConfig.fromScope maps plug-in options to its accessors. One test
 * sets every option; another sets only url and token, to show the defaults and which options are
 * required for valid().
 */
package ch.daltania.keycloak.plugins.directus;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import ch.daltania.keycloak.plugins.directus.DirectusConnectionConfig.RoleConfig;
import ch.daltania.keycloak.plugins.directus.DirectusConnectionConfig.SyncConfig;
import org.junit.jupiter.api.Test;

class DirectusConnectionConfigTest {

    @Test
    void readsTheSettingsFromTheScope() {
        // roles is a comma list; for each listed name N, the Directus ID comes from the option
        // "role-N-id".
        final var config = DirectusConnectionConfig.fromScope(new MapScope(Map.ofEntries(
                Map.entry("url", "http://directus.test"), Map.entry("token", "secret"), Map.entry("realm", "demo"),
                Map.entry("roles", "editor, viewer"), Map.entry("role-editor-id", "d-editor"), Map.entry("role-viewer-id", "d-viewer"),
                Map.entry("provider", "sso"), Map.entry("ttl", "5000"),
                Map.entry("sync-create", "true"), Map.entry("sync-update", "true"), Map.entry("sync-delete", "true"))));

        assertEquals("http://directus.test", config.url());
        assertEquals("secret", config.token());
        assertEquals("demo", config.realm());
        // Both names come back without the space that follows the comma, in the order they were
        // listed.
        assertArrayEquals(new RoleConfig[]{new RoleConfig("editor", "d-editor"), new RoleConfig("viewer", "d-viewer")}, config.roles());
        assertEquals("sso", config.provider());
        // The ttl option is given as the string "5000" and read back as a number.
        assertEquals(5000, config.ttl());
        assertEquals(new SyncConfig(true, true, true), config.sync());
        assertTrue(config.valid());
    }

    @Test
    void defaultsHoldAndUrlAndTokenAreRequired() {
        final var config = DirectusConnectionConfig.fromScope(new MapScope(Map.of("url", "http://directus.test", "token", "secret")));

        // Without a realm option, realm is null.
        assertNull(config.realm());
        assertArrayEquals(new RoleConfig[]{}, config.roles());
        // The provider defaults to "keycloak" and the ttl to -1.
        assertEquals("keycloak", config.provider());
        assertEquals(-1, config.ttl());
        // All three sync flags default to off.
        assertEquals(new SyncConfig(false, false, false), config.sync());
        // A config that syncs nothing still counts as valid.
        assertTrue(config.valid());
        // Dropping url makes the config invalid, and dropping token does too.
        assertFalse(DirectusConnectionConfig.fromScope(new MapScope(Map.of("token", "secret"))).valid());
        assertFalse(DirectusConnectionConfig.fromScope(new MapScope(Map.of("url", "http://directus.test"))).valid());
    }
}
