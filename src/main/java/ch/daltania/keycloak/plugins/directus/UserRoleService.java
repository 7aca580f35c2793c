package ch.daltania.keycloak.plugins.directus;

import java.util.Arrays;

import org.keycloak.events.Event;
import org.keycloak.events.admin.AdminEvent;
import org.keycloak.models.KeycloakSessionFactory;
import org.keycloak.models.RealmModel;
import org.keycloak.models.UserModel;
import org.keycloak.models.utils.KeycloakModelUtils;

/**
 * Builds the Directus user from the Keycloak user that an event names.
 */
public class UserRoleService {

    private final DirectusConnectionConfig config;
    private final KeycloakSessionFactory sessionFactory;

    public UserRoleService(DirectusConnectionConfig config, KeycloakSessionFactory sessionFactory) {
        this.config = config;
        this.sessionFactory = sessionFactory;
    }

    public UserRoleDto getUser(Event event) {
        return getUser(event.getRealmId(), event.getUserId());
    }

    public UserRoleDto getUser(AdminEvent event) {
        // the resource path of a user is "users/<id>"
        return getUser(event.getRealmId(), event.getResourcePath().split("/")[1]);
    }

    /**
     * Reads the user in a transaction of its own, as the event's transaction has completed.
     *
     * @return the user, or null if it doesn't exist anymore
     */
    private UserRoleDto getUser(String realmId, String userId) {
        // The job opens its own session and transaction and closes them after. The DTO holds only
        // strings, so it stays usable afterwards.
        return KeycloakModelUtils.runJobInTransactionWithResult(sessionFactory, session -> {
            final RealmModel realm = session.realms().getRealm(realmId);
            // The new session has no realm in its context; it is set before the user lookup runs.
            session.getContext().setRealm(realm);
            final UserModel user = session.users().getUserById(realm, userId);
            if (user == null) {
                return null;
            }
            // The id stays null, so NON_NULL leaves it out of the body sent to Directus.
            return new UserRoleDto(null, user.getEmail(), user.getFirstName(), user.getLastName(),
                    getDirectusRole(realm, user), config.provider(), user.getId());
        });
    }

    /**
     * @return the Directus ID of the first configured role that the user has, or null if none
     */
    private String getDirectusRole(RealmModel realm, UserModel user) {
        // Config order decides. With roles "editor, viewer" and a user holding both, the result is
        // editor's Directus ID.
        return Arrays.stream(config.roles())
                .filter(roleConfig -> {
                    // A configured role that the realm lacks gives null here and is skipped rather
                    // than passed to hasRole.
                    final var role = realm.getRole(roleConfig.name());
                    return role != null && user.hasRole(role);
                })
                .map(DirectusConnectionConfig.RoleConfig::directusId)
                .findFirst()
                .orElse(null);
    }
}
