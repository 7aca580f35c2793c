package ch.daltania.keycloak.plugins.directus;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A Directus user: the body sent to Directus and an item of its {@code /users} answer.
 *
 * @param id                 of the Directus user, null when built from Keycloak
 * @param role               the Directus role ID
 * @param provider           the Directus auth provider name
 * @param externalIdentifier the Keycloak user ID
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public record UserRoleDto(
        @JsonProperty("id") String id,
        @JsonProperty("email") String email,
        @JsonProperty("first_name") String firstName,
        @JsonProperty("last_name") String lastName,
        @JsonProperty("role") String role,
        @JsonProperty("provider") String provider,
        @JsonProperty("external_identifier") String externalIdentifier) {
}
