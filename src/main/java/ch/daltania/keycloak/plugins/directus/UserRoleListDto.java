/*
 * Wraps a Directus list response, with users under its "data" key. Unknown fields are ignored, and
 * null fields are omitted when serialized.
 */
package ch.daltania.keycloak.plugins.directus;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public record UserRoleListDto(
        @JsonProperty("data") UserRoleDto[] data) {
}
