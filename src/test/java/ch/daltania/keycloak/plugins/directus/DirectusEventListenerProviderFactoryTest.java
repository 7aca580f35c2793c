/*
 * Drives DirectusEventListenerProviderFactory through init, postInit and create, as Keycloak does,
 * with Mockito mocks for the session, realm, user and roles. A local HTTP server answers like
 * Directus. The sync only runs when commit() begins and commits the transaction that the provider
 * enlisted for after completion. So each test fires admin or REGISTER events, calls commit(), then
 * compares the recorded method-and-path lines and bodies with what it expects.
 */
package ch.daltania.keycloak.plugins.directus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.keycloak.events.Event;
import org.keycloak.events.EventListenerProvider;
import org.keycloak.events.EventType;
import org.keycloak.events.admin.AdminEvent;
import org.keycloak.events.admin.OperationType;
import org.keycloak.events.admin.ResourceType;
import org.keycloak.models.KeycloakContext;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.KeycloakSessionFactory;
import org.keycloak.models.KeycloakTransaction;
import org.keycloak.models.KeycloakTransactionManager;
import org.keycloak.models.RealmModel;
import org.keycloak.models.RealmProvider;
import org.keycloak.models.RoleModel;
import org.keycloak.models.UserModel;
import org.keycloak.models.UserProvider;
import org.keycloak.util.JsonSerialization;

/**
 * The sync jobs, through the factory as Keycloak joins it, against a Directus of the test.
 */
class DirectusEventListenerProviderFactoryTest {

    /**
     * The server records the URI percent-decoded, so the encoded brackets and the "@" appear
     * literally here.
     */
    private static final String LOOKUP = "GET /users?filter[email][_eq]=alice@example.com";

    /**
     * Copy-on-write lists, because the server's handler thread appends while the test thread
     * reads.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private final List<String> bodies = new CopyOnWriteArrayList<>();
    /**
     * Every factory built by provider() is kept, so tearDown can close them all, even when a test
     * builds several.
     */
    private final List<DirectusEventListenerProviderFactory> factories = new ArrayList<>();
    private final Map<String, String> settings = new HashMap<>();
    private final KeycloakSessionFactory sessionFactory = mock(KeycloakSessionFactory.class);
    private final KeycloakSession session = mock(KeycloakSession.class);
    private final UserModel user = mock(UserModel.class);
    private final RoleModel editor = mock(RoleModel.class);
    private final RoleModel viewer = mock(RoleModel.class);
    /**
     * The JSON array that GET requests receive as data; volatile, because the server thread reads
     * what the test thread set.
     */
    private volatile String directusUsers = "[]";
    /**
     * The status sent back to requests carrying the right token; 500 exercises the error path.
     */
    private volatile int status = 200;
    /**
     * Holds only the most recently enlisted transaction, which is the one commit() runs.
     */
    private KeycloakTransaction enlisted;
    private HttpServer directus;

    @BeforeEach
    void setUp() throws IOException {
        // Port 0 lets the system pick a free port, which is read back for the url setting.
        directus = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        directus.createContext("/", exchange -> {
            final var body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            requests.add(exchange.getRequestMethod() + " " + URLDecoder.decode(exchange.getRequestURI().toString(), StandardCharsets.UTF_8));
            bodies.add(body);
            final var get = "GET".equals(exchange.getRequestMethod());
            // GET gets the configured user list, and other methods get an empty object, both
            // wrapped in a data envelope.
            final var answer = ("{\"data\":" + (get ? directusUsers : "{}") + "}").getBytes(StandardCharsets.UTF_8);
            // A request without this exact bearer header gets 401. A POST after a lookup therefore
            // only shows up when the token was sent.
            final var authorized = "Bearer directus-token".equals(exchange.getRequestHeaders().getFirst("Authorization"));
            exchange.sendResponseHeaders(authorized ? status : 401, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        directus.start();
        // "ghost" comes first in roles, but the realm mock returns null for it. The tests expect
        // it to be skipped, not passed to hasRole, which throws for null.
        settings.putAll(Map.of("url", "http://127.0.0.1:" + directus.getAddress().getPort(), "token", "directus-token",
                "realm", "demo", "roles", "ghost,editor,viewer", "role-editor-id", "d-editor", "role-viewer-id", "d-viewer",
                "sync-create", "true", "sync-update", "true", "sync-delete", "true"));

        when(sessionFactory.create()).thenReturn(session);
        final var transactionManager = mock(KeycloakTransactionManager.class);
        // Captures the transaction handed to enlistAfterCompletion so that commit() can run it.
        doAnswer(invocation -> enlisted = invocation.getArgument(0)).when(transactionManager).enlistAfterCompletion(any());
        when(session.getTransactionManager()).thenReturn(transactionManager);
        when(session.getContext()).thenReturn(mock(KeycloakContext.class));
        final var realm = mock(RealmModel.class);
        when(session.realms()).thenReturn(mock(RealmProvider.class));
        // session.realms() is already stubbed to return one mock, so this chained stubbing applies
        // to the same provider every time.
        when(session.realms().getRealm("realm-id")).thenReturn(realm);
        when(realm.getRole("editor")).thenReturn(editor);
        when(realm.getRole("viewer")).thenReturn(viewer);
        when(session.users()).thenReturn(mock(UserProvider.class));
        when(session.users().getUserById(realm, "user-id")).thenReturn(user);
        when(user.getId()).thenReturn("user-id");
        when(user.getEmail()).thenReturn("alice@example.com");
        when(user.getFirstName()).thenReturn("Alice");
        when(user.getLastName()).thenReturn("Smith");
        when(user.hasRole(editor)).thenReturn(true);
        when(user.hasRole(viewer)).thenReturn(true);
        // as Keycloak's user does for a role that the realm lacks
        when(user.hasRole(null)).thenThrow(NullPointerException.class);
    }

    @AfterEach
    void tearDown() {
        factories.forEach(DirectusEventListenerProviderFactory::close);
        directus.stop(0);
    }

    @Test
    void adminCreatePostsTheUserOrPatchesTheOneWithItsEmail() throws IOException {
        adminEvent(provider(), "demo", OperationType.CREATE, ResourceType.USER, "users/user-id");
        // The lookup finds nothing, so the user is created with a POST.
        commit();
        assertEquals(List.of(LOOKUP, "POST /users"), requests);
        // bodies.get(1) is the POST body, because the lookup's empty body is at index 0. No id is
        // sent, the provider is the default "keycloak", and the role is d-editor: ghost is skipped
        // and editor precedes viewer.
        assertEquals(Map.of("email", "alice@example.com", "first_name", "Alice", "last_name", "Smith", "role", "d-editor",
                "provider", "keycloak", "external_identifier", "user-id"), JsonSerialization.readValue(bodies.get(1), Map.class));

        requests.clear();
        // Once Directus knows the email, the same create event becomes a PATCH to that user's
        // Directus ID.
        directusUsers = "[{\"id\":\"directus-id\",\"email\":\"alice@example.com\"}]";
        adminEvent(provider(), "demo", OperationType.CREATE, ResourceType.USER, "users/user-id");
        commit();
        assertEquals(List.of(LOOKUP, "PATCH /users/directus-id"), requests);
    }

    @Test
    void adminUpdatePatchesTheUserOrPostsAMissingOne() {
        directusUsers = "[{\"id\":\"directus-id\",\"email\":\"alice@example.com\"}]";
        adminEvent(provider(), "demo", OperationType.UPDATE, ResourceType.USER, "users/user-id");
        commit();
        assertEquals(List.of(LOOKUP, "PATCH /users/directus-id"), requests);

        requests.clear();
        // With no match, an update falls back to creating the user.
        directusUsers = "[]";
        adminEvent(provider(), "demo", OperationType.UPDATE, ResourceType.USER, "users/user-id");
        commit();
        assertEquals(List.of(LOOKUP, "POST /users"), requests);
    }

    @Test
    void registerPostsTheUser() {
        // a percent-encoded base URL
        settings.put("url", settings.get("url") + "/my%20directus");
        register(provider());
        commit();
        assertEquals(List.of(LOOKUP.replace(" /", " /my directus/"), "POST /my directus/users"), requests);
    }

    @Test
    void roleIsTheFirstConfiguredRoleThatTheUserHas() throws IOException {
        // Without editor, the next configured role the user has, viewer, gives d-viewer.
        when(user.hasRole(editor)).thenReturn(false);
        register(provider());
        commit();
        assertEquals("d-viewer", JsonSerialization.readValue(bodies.get(1), UserRoleDto.class).role());

        // With no configured role, role is null and left out of the JSON. Index 3 is the second
        // POST body, after the lookups at 0 and 2 and the first POST at 1.
        when(user.hasRole(viewer)).thenReturn(false);
        register(provider());
        commit();
        assertFalse(bodies.get(3).contains("role"));
    }

    @Test
    void nothingIsSentForFilteredEventsOrAnInvalidConfig() {
        final var provider = provider();
        // A realm name other than the configured "demo" is ignored.
        adminEvent(provider, "other", OperationType.CREATE, ResourceType.USER, "users/user-id");
        // A DELETE of a user that the mocks don't know sends nothing, although sync-delete is on.
        adminEvent(provider, "demo", OperationType.DELETE, ResourceType.USER, "users/deleted-id");
        // Events for non-user resources are ignored.
        adminEvent(provider, "demo", OperationType.CREATE, ResourceType.GROUP, "groups/group-id");
        commit();
        // With sync-update turned off, the next provider sends nothing for an UPDATE.
        settings.remove("sync-update");
        adminEvent(provider(), "demo", OperationType.UPDATE, ResourceType.USER, "users/user-id");
        commit();
        assertEquals(List.of(), requests);

        // Reset, so that the check below sees whether the new provider enlists anything at all.
        enlisted = null;
        settings.remove("token");
        // Without a token the config is invalid, and the event enlists no transaction.
        register(provider());
        assertNull(enlisted);
    }

    @Test
    void directusErrorsAreLoggedNotThrown() {
        // A 500 makes the lookup fail, so no POST or PATCH follows, and commit() still completes
        // without throwing.
        status = 500;
        final var provider = provider();
        adminEvent(provider, "demo", OperationType.CREATE, ResourceType.USER, "users/user-id");
        register(provider);
        commit();
        // One lookup per event: the first failure does not stop the second job.
        assertEquals(List.of(LOOKUP, LOOKUP), requests);
    }

    /**
     * Each call builds a new factory from settings as they stand, which is how tests change
     * options between providers.
     */
    private EventListenerProvider provider() {
        final var factory = new DirectusEventListenerProviderFactory();
        factories.add(factory);
        factory.init(new MapScope(settings));
        factory.postInit(sessionFactory);
        return factory.create(session);
    }

    /**
     * The realm ID always matches the mocks; the realm name is what the test varies against the
     * configured realm.
     */
    private static void adminEvent(EventListenerProvider provider, String realmName, OperationType operation, ResourceType resource, String path) {
        final var event = new AdminEvent();
        event.setRealmId("realm-id");
        event.setRealmName(realmName);
        event.setOperationType(operation);
        event.setResourceType(resource);
        event.setResourcePath(path);
        // The second argument is false, so no resource representation comes with the event.
        provider.onEvent(event, false);
    }

    private static void register(EventListenerProvider provider) {
        final var event = new Event();
        event.setType(EventType.REGISTER);
        event.setRealmId("realm-id");
        event.setRealmName("demo");
        event.setUserId("user-id");
        provider.onEvent(event);
    }

    /**
     * Completes the request's transaction, as Keycloak does after the request.
     */
    private void commit() {
        // begin then commit, as Keycloak does; this needs an event to have enlisted a transaction
        // first.
        enlisted.begin();
        enlisted.commit();
    }
}
