package ch.daltania.keycloak.plugins.directus;

import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.StringJoiner;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.keycloak.Config;

/**
 * Immutable connection settings built by fromScope. valid is false once a required property (only
 * URL and TOKEN) is missing; roles is then an empty array rather than null, and ttl is -1 when
 * unset.
 */
public record DirectusConnectionConfig(String url, String token, String realm, RoleConfig[] roles, String provider,
                                       long ttl, SyncConfig sync, boolean valid) {

    private static final String PROVIDER_KEYCLOAK = "keycloak";
    /**
     * Treats null and zero-length arrays alike, so an empty scope list counts as absent.
     */
    private static final Predicate<String[]> ARRAY_NOT_EMPTY = array -> array != null && array.length > 0;

    @Override
    public String toString() {
        // The token is masked so that logging this config, as the factory does at init, never
        // prints the credential.
        return new StringJoiner(", ", DirectusConnectionConfig.class.getSimpleName() + "[", "]")
                .add("url='" + url + "'")
                .add("token='" + (token == null ? "null" : "********") + "'")
                .add("realm='" + realm + "'")
                .add("roles='" + (roles == null ? "[]" : Arrays.stream(roles).map(RoleConfig::toString).collect(Collectors.joining(",", "[", "]"))) + "'")
                .add("provider='" + provider + "'")
                .add("ttl=" + ttl)
                .add("sync=" + sync)
                .toString();
    }

    /**
     * Configures sync capabilities.
     *
     * @param create true if user creation sync is enabled
     * @param update true if user modification sync is enabled
     * @param delete true if user deletion sync is enabled
     */
    public record SyncConfig(boolean create, boolean update, boolean delete) {
        @Override
        public String toString() {
            return new StringJoiner(", ", SyncConfig.class.getSimpleName() + "[", "]")
                    .add("create=" + create)
                    .add("update=" + update)
                    .add("delete=" + delete)
                    .toString();
        }
    }

    /**
     * Keycloak roles port to Directus roles.
     *
     * @param name of a Keycloak role
     * @param directusId of the corresponding Directus role
     */
    public record RoleConfig(String name, String directusId) {
        @Override
        public String toString() {
            return new StringJoiner(", ", RoleConfig.class.getSimpleName() + "[", "]")
                    .add("name='" + name + "'")
                    .add("directusID='" + directusId + "'")
                    .toString();
        }
    }

    /**
     * Loads configuration from the scope and validates it.
     *
     * @param scope the scope
     * @return the configuration
     */
    public static DirectusConnectionConfig fromScope(Config.Scope scope) {
        // One flag is shared by every reader below. Each getValue can only clear it, so a single
        // missing required property leaves the whole config invalid.
        final var validity = new AtomicBoolean(true);
        final var url = PropertyReaderFactory.forString(scope, validity).getValue(PropertyNames.URL);
        final var token = PropertyReaderFactory.forString(scope, validity).getValue(PropertyNames.TOKEN);
        final var realm = PropertyReaderFactory.forString(scope, validity).getValue(PropertyNames.REALM);
        // The scope array wins when it is non-empty; otherwise the environment variable is split
        // on commas.
        final var roles = PropertyReaderFactory.forStrings(scope, validity).getValue(PropertyNames.ROLES);
        final var provider = PropertyReaderFactory.forString(scope, validity).getValue(PropertyNames.PROVIDER);
        final var ttl = PropertyReaderFactory.forLong(scope, validity).getValue(PropertyNames.TTL);
        final var syncCreate = PropertyReaderFactory.forBoolean(scope, validity).getValue(PropertyNames.SYNC_CREATE);
        final var syncUpdate = PropertyReaderFactory.forBoolean(scope, validity).getValue(PropertyNames.SYNC_UPDATE);
        final var syncDelete = PropertyReaderFactory.forBoolean(scope, validity).getValue(PropertyNames.SYNC_DELETE);

        // roles is never null here because toArray returns an empty array for a missing variable,
        // so Optional.of cannot throw.
        return new DirectusConnectionConfig(
                PropertyUtils.trimToNull(url),
                PropertyUtils.trimToNull(token),
                PropertyUtils.trimToNull(realm),
                Optional.of(roles).filter(ARRAY_NOT_EMPTY)
                        .map(roleNames -> Arrays.stream(roleNames)
                                .map(roleName -> new RoleConfig(roleName, PropertyReaderFactory.forString(scope, validity).getValue(PropertyNames.ROLE_$key_ID, roleName)))
                                .toArray(RoleConfig[]::new))
                        .orElse(new RoleConfig[]{}),
                // Keycloak is used as the default value
                Optional.ofNullable(PropertyUtils.trimToNull(provider)).orElse(PROVIDER_KEYCLOAK),
                PropertyUtils.toFinite(ttl),
                new SyncConfig(
                        PropertyUtils.isTrue(syncCreate),
                        PropertyUtils.isTrue(syncUpdate),
                        PropertyUtils.isTrue(syncDelete)),
                validity.get()
        );
    }

    /**
     * List of Directus configuration property names as the central point for their definitions.
     */
    public enum PropertyNames {
        /**
         * Directus base URL property.
         */
        URL(true),
        /**
         * Directus access token property.
         */
        TOKEN(true),
        /**
         * Keycloak realm property.
         */
        REALM(false),
        /**
         * The list of Keycloak roles with corresponding Directus IDs config property.
         */
        ROLES(false),
        /**
         * One of the Keycloak roles from the list with its corresponding Directus ID.
         */
        ROLE_$key_ID(false),
        /**
         * The Directus authentication provider name property.
         */
        PROVIDER(false),
        /**
         * The keep-alive TTL property.
         */
        TTL(false),
        /**
         * The user creation sync property.
         */
        SYNC_CREATE(false),
        /**
         * The user update sync property.
         */
        SYNC_UPDATE(false),
        /**
         * The user deletion sync property.
         */
        SYNC_DELETE(false);

        private final boolean required;

        PropertyNames(boolean required) {
            this.required = required;
        }

        public boolean isRequired() {
            return required;
        }

        /**
         * @param values for the option with created roles configs support
         * @return the property name with dashed separators
         */
        public String getKey(String... values) {
            // For example, SYNC_CREATE gives "sync-create", and ROLE_$key_ID with "admin" gives
            // "role-admin-id".
            return underscoreToDash(getEnumFullName(values).toLowerCase(Locale.ENGLISH));
        }

        /**
         * @param values for the option with created roles configs support
         * @return the property name with underscore separators
         */
        public String getEnvVariableName(String... values) {
            // For example, SYNC_CREATE gives KC_DIRECTUS_SYNC_CREATE, and a role "super-user"
            // gives KC_DIRECTUS_ROLE_SUPER_USER_ID, because dashes become underscores.
            return "KC_DIRECTUS_" + dashToUnderscore(getEnumFullName(values)).toUpperCase(Locale.ENGLISH);
        }

        /**
         * @param values for the option with created roles configs support
         * @return the enum name with the list item name and underscore separators
         */
        private String getEnumFullName(String... values) {
            var name = this.name();
            // Only ROLE_$key_ID carries the placeholder, and only the first value is used. Without
            // values the name stays as is, so getKey() yields "role-$key-id".
            if (name.contains("_$key_") && values.length > 0) {
                return name.replace("_$key_", "_" + values[0] + "_");
            }
            return name;
        }

        private static String underscoreToDash(String string) {
            return string == null ? null : string.trim().replaceAll("\\s+", "-").replace("_", "-");
        }

        private static String dashToUnderscore(String string) {
            return string == null ? null : string.trim().replaceAll("\\s+", "_").replace("-", "_");
        }
    }

    /**
     * Loads the configuration property. The priority: 1) local scope, 2) environment variable.
     */
    private record PropertyReader<T>(BiFunction<String, T, T> reader, Function<String, T> converter, AtomicBoolean validity) {

        /**
         * @param property the property name to read
         * @param values   for the option with created roles configs support
         * @return the property's value or null if not found and wasn't marked required
         */
        public T getValue(PropertyNames property, String... values) {
            // The environment value is read and converted first and passed to the scope reader as
            // its default, so a scope value overrides it. The variable is still parsed when the
            // scope has a value; for TTL, a non-numeric variable makes Long.valueOf throw
            // NumberFormatException.
            var value = reader.apply(property.getKey(values), converter.apply(getEnvVariableValue(property, values)));
            // Only a required property can mark the config invalid, and only when the final value
            // is null.
            var invalid = value == null && property.isRequired();
            validity.set(validity.get() && !invalid);
            return value;
        }

        private static String getEnvVariableValue(PropertyNames propertyName, String... values) {
            return PropertyUtils.trimToNull(System.getenv(propertyName.getEnvVariableName(values)));
        }
    }

    private static abstract class PropertyReaderFactory {

        static PropertyReader<String> forString(Config.Scope scope, AtomicBoolean validity) {
            return new PropertyReader<>(scope::get, PropertyUtils::trimToNull, validity);
        }

        static PropertyReader<String[]> forStrings(Config.Scope scope, AtomicBoolean validity) {
            return new PropertyReader<>((key, orElse) -> Optional.ofNullable(scope.getArray(key))
                    .filter(ARRAY_NOT_EMPTY).orElse(orElse), PropertyUtils::toArray, validity);
        }

        static PropertyReader<Long> forLong(Config.Scope scope, AtomicBoolean validity) {
            return new PropertyReader<>(scope::getLong, value -> value == null ? null : Long.valueOf(value), validity);
        }

        static PropertyReader<Boolean> forBoolean(Config.Scope scope, AtomicBoolean validity) {
            // Only "true" in any case counts as true. Any other variable value, or none, gives
            // false rather than null.
            return new PropertyReader<>(scope::getBoolean, value -> Boolean.TRUE.toString().equalsIgnoreCase(PropertyUtils.trimToNull(value)), validity);
        }
    }

    private static abstract class PropertyUtils {

        static long toFinite(Long value) {
            // -1 means unset; the connection pool treats a non-positive time-to-live as no age
            // limit.
            return value == null ? -1 : value;
        }

        static boolean isTrue(Boolean value) {
            return value != null && value;
        }

        static String trimToNull(String string) {
            if (string == null) {
                return null;
            }
            var trimmed = string.trim();
            if (trimmed.isEmpty()) {
                return null;
            }
            return trimmed;
        }

        static String[] toArray(String string) {
            // Blank entries are dropped. For example, " a, ,b " gives ["a", "b"], and null gives
            // an empty array.
            return string == null ?
                    new String[]{} :
                    Arrays.stream(string.split(",")).map(PropertyUtils::trimToNull).filter(Objects::nonNull).toArray(String[]::new);
        }
    }
}
