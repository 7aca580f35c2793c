/*
 * Forwards Keycloak user events to Directus. The constructor enlists one EventListenerTransaction
 * with the session, and the onEvent methods only queue events into it. When the session's
 * transaction completes, the transaction calls sendEvent or sendAdminEvent. Each of these runs the
 * realm and resource filters, builds a UserRoleDto through UserRoleService, and creates or updates
 * the matching Directus user through DirectusNotifier. An invalid connection config disables the
 * whole path: nothing is enlisted or queued, so nothing is sent.
 */
package ch.daltania.keycloak.plugins.directus;

import java.io.IOException;

import org.jboss.logging.Logger;
import org.keycloak.events.Event;
import org.keycloak.events.EventListenerProvider;
import org.keycloak.events.EventListenerTransaction;
import org.keycloak.events.EventType;
import org.keycloak.events.admin.AdminEvent;
import org.keycloak.events.admin.OperationType;
import org.keycloak.events.admin.ResourceType;
import org.keycloak.models.KeycloakSession;

public class DirectusEventListenerProvider implements EventListenerProvider {

    private static final Logger LOGGER = Logger.getLogger(DirectusEventListenerProvider.class);

    private final DirectusNotifier directusNotifier;
    private final UserRoleService userRoleService;
    private final DirectusConnectionConfig connectionConfig;
    private final EventListenerTransaction eventTransaction;

    public DirectusEventListenerProvider(DirectusNotifier directusNotifier, UserRoleService userRoleService, DirectusConnectionConfig connectionConfig, KeycloakSession keycloakSession) {
        this.directusNotifier = directusNotifier;
        this.userRoleService = userRoleService;
        this.connectionConfig = connectionConfig;
        // Both delivery callbacks are bound here, so queued events reach sendAdminEvent and
        // sendEvent rather than being handled inside onEvent.
        this.eventTransaction = new EventListenerTransaction(this::sendAdminEvent, this::sendEvent);
        // The same valid() check also guards both onEvent methods. With an invalid config, events
        // are neither queued nor delivered.
        if (connectionConfig.valid()) {
            keycloakSession.getTransactionManager().enlistAfterCompletion(eventTransaction);
        }
        LOGGER.debug("Created provider");
    }

    @Override
    public void onEvent(Event event) {
        LOGGER.debug(String.format("Provider handling event '%s': %s", event.getType(), event.getUserId()));
        if (connectionConfig.valid()) {
            eventTransaction.addEvent(event);
        }
    }

    @Override
    public void onEvent(AdminEvent event, boolean includeRepresentation) {
        LOGGER.debug(String.format("Provider handling admin event with representation '%s': %s", includeRepresentation, event.getOperationType()));
        if (connectionConfig.valid()) {
            eventTransaction.addAdminEvent(event, includeRepresentation);
        }
    }

    @Override
    public void close() {
        LOGGER.debug("Closing provider");
    }

    /**
     * Called from the transaction, not by Keycloak directly. Only REGISTER can pass
     * resourceFilterPasses(Event), so the default branch is reached only if that filter changes.
     */
    private void sendEvent(Event event) {
        LOGGER.debug(String.format("Provider sending event '%s': %s", event.getType(), event.getUserId()));
        if (realmFilterPasses(event) && resourceFilterPasses(event)) {
            try {
                final UserRoleDto dto = userRoleService.getUser(event);
                LOGGER.info("Notifying Directus about the user event: " + dto);
                switch (event.getType()) {
                    case REGISTER -> createOnDirectus(dto);
                    default -> LOGGER.warn("Unsupported event type: " + event.getType());
                }
            } catch (IOException e) {
                LOGGER.error("Failed to notify Directus about the user event", e);
            }
        }
    }

    private void sendAdminEvent(AdminEvent event, boolean includeRepresentation) {
        LOGGER.debug(String.format("Provider sending admin event with representation '%s'. Realm ID: %s. Operation: %s. Resource: %s.",
                includeRepresentation, event.getRealmName(), event.getOperationType(),
                event.getResourceType() + " " + event.getResourcePath()));
        // A DELETE operation can pass these filters when sync delete is on. It then reaches the
        // default branch and is only logged as unsupported.
        if (realmFilterPasses(event) && resourceFilterPasses(event)) {
            try {
                final UserRoleDto dto = userRoleService.getUser(event);
                LOGGER.info("Notifying Directus about the user admin event: " + dto);
                switch (event.getOperationType()) {
                    case CREATE -> createOnDirectus(dto);
                    case UPDATE -> updateOnDirectus(dto);
                    default -> LOGGER.warn("Unsupported operation type: " + event.getOperationType());
                }
            } catch (Exception e) {
                LOGGER.error("Failed to notify Directus about the user change", e);
            }
        }
    }

    /**
     * A null configured realm accepts every realm. Otherwise the comparison ignores case, so a
     * configured "Main" matches an event realm "main".
     */
    private boolean realmFilterPasses(AdminEvent event) {
        return connectionConfig.realm() == null || connectionConfig.realm().equalsIgnoreCase(event.getRealmName());
    }

    private boolean realmFilterPasses(Event event) {
        return connectionConfig.realm() == null || connectionConfig.realm().equalsIgnoreCase(event.getRealmName());
    }

    /**
     * Only USER resources pass. A null sync config accepts every operation; otherwise an operation
     * passes only if its own sync flag is true. For example, UPDATE with sync update=false is
     * dropped.
     */
    private boolean resourceFilterPasses(AdminEvent event) {
        return ResourceType.USER.equals(event.getResourceType()) && (
                connectionConfig.sync() == null ||
                        OperationType.CREATE.equals(event.getOperationType()) && connectionConfig.sync().create() ||
                        OperationType.UPDATE.equals(event.getOperationType()) && connectionConfig.sync().update() ||
                        OperationType.DELETE.equals(event.getOperationType()) && connectionConfig.sync().delete()
        );
    }

    private boolean resourceFilterPasses(Event event) {
        return EventType.REGISTER.equals(event.getType()) && (
                connectionConfig.sync() == null || connectionConfig.sync().create()
        );
    }

    /**
     * Acts as an upsert keyed on email. If Directus already has the user, it is updated under the
     * existing Directus id instead of being created a second time.
     */
    private void createOnDirectus(UserRoleDto dto) throws IOException {
        final var existing = directusNotifier.getUserByEmail(dto.email());
        if (existing == null) {
            directusNotifier.notifyUserCreated(dto);
            LOGGER.info("Notified Directus about new user creation: " + dto.email());
        } else {
            LOGGER.warn("User already exists in Directus with email: " + dto.email());
            directusNotifier.notifyUserUpdated(existing.id(), dto);
            LOGGER.info("Notified Directus about the user creation with upsert");
        }
    }

    /**
     * The mirror of createOnDirectus: an update for an email that Directus does not know creates
     * the user there.
     */
    private void updateOnDirectus(UserRoleDto dto) throws IOException {
        final var existing = directusNotifier.getUserByEmail(dto.email());
        if (existing == null) {
            LOGGER.warn("User not found in Directus with email: " + dto.email());
            directusNotifier.notifyUserCreated(dto);
            LOGGER.info("Notified Directus about the user modification with upsert");
        } else {
            directusNotifier.notifyUserUpdated(existing.id(), dto);
            LOGGER.info("Notified Directus about the user modification with update: " + dto.email());
        }
    }
}
