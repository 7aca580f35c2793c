/*
 * Keycloak factory that wires the Directus integration. init loads and validates the connection
 * config, builds one pooled HTTP client, and creates the DirectusNotifier around that client.
 * postInit then creates the UserRoleService from the session factory. These objects are held in
 * fields and handed to every provider that create returns, so providers share one client and one
 * config. create relies on both init steps having run; before postInit, the service it passes
 * would still be null. close releases the HTTP client and then its connection pool.
 */
package ch.daltania.keycloak.plugins.directus;

import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.http.HttpHeaders;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultClientConnectionReuseStrategy;
import org.apache.http.impl.client.DefaultConnectionKeepAliveStrategy;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HTTP;
import org.jboss.logging.Logger;
import org.keycloak.Config;
import org.keycloak.events.EventListenerProvider;
import org.keycloak.events.EventListenerProviderFactory;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.KeycloakSessionFactory;
import org.keycloak.provider.ProviderConfigProperty;
import org.keycloak.provider.ProviderConfigurationBuilder;

public class DirectusEventListenerProviderFactory implements EventListenerProviderFactory {

    private static final Logger LOGGER = Logger.getLogger(DirectusEventListenerProviderFactory.class);
    private static final String PROVIDER_ID = "directus-integration";
    private PoolingHttpClientConnectionManager connectionManager = null;
    private CloseableHttpClient httpClient = null;
    private DirectusNotifier directusNotifier = null;
    private UserRoleService userRoleService = null;
    private DirectusConnectionConfig connectionConfig = null;

    @Override
    public EventListenerProvider create(KeycloakSession keycloakSession) {
        LOGGER.debug("Creating event listener provider: " + keycloakSession.toString());
        return new DirectusEventListenerProvider(directusNotifier, userRoleService, connectionConfig, keycloakSession);
    }

    @Override
    public void init(Config.Scope scope) {
        // Only the names of the scope properties are logged here, never their values.
        LOGGER.info("Factory init with scope: " + scope.getPropertyNames().stream().collect(Collectors.joining(",", "[", "]")));
        connectionConfig = DirectusConnectionConfig.fromScope(scope);
        // The config's toString masks the token, so this log line does not show it.
        LOGGER.info(String.format("Loaded %s config: %s", connectionConfig.valid() ? "valid" : "invalid", connectionConfig));
        // The HTTP client must exist before the notifier is built, since the notifier receives it.
        configureHttpClient(connectionConfig);
        directusNotifier = new DirectusNotifier(httpClient, connectionConfig);
    }

    @Override
    public void postInit(KeycloakSessionFactory keycloakSessionFactory) {
        LOGGER.info("Post init factory");
        userRoleService = new UserRoleService(connectionConfig, keycloakSessionFactory);
    }

    @Override
    public void close() {
        LOGGER.info("Closing factory");
        try {
            if (httpClient != null) {
                httpClient.close();
            }
            if (connectionManager != null) {
                connectionManager.close();
            }
        } catch (IOException e) {
            LOGGER.error("Error closing http client", e);
        }
    }

    @Override
    public String getId() {
        return PROVIDER_ID;
    }

    /**
     * Describes the properties the admin tooling can show. Each key comes from
     * PropertyNames.getKey with no values. For example, ROLE_$key_ID becomes "role_$key_id" after
     * lowercasing and then "role-$key-id" after the dash step, and SYNC_CREATE becomes
     * "sync-create". The required flags here are metadata only; the validity check uses
     * PropertyNames.isRequired instead.
     */
    @Override
    public List<ProviderConfigProperty> getConfigMetadata() {
        return ProviderConfigurationBuilder.create()
                .property().name(DirectusConnectionConfig.PropertyNames.URL.getKey()).label("Directus base URL").type(String.class.getSimpleName()).required(true).add()
                .property().name(DirectusConnectionConfig.PropertyNames.TOKEN.getKey()).label("Directus admin user token").type(String.class.getSimpleName()).required(true).secret(true).add()
                .property().name(DirectusConnectionConfig.PropertyNames.ROLES.getKey()).label("Keycloak role names").type(List.class.getSimpleName()).required(true).add()
                .property().name(DirectusConnectionConfig.PropertyNames.ROLE_$key_ID.getKey()).label("Directus role ID").type(String.class.getSimpleName()).required(true).add()
                .property().name(DirectusConnectionConfig.PropertyNames.PROVIDER.getKey()).label("Directus auth provider name").type(String.class.getSimpleName()).required(true).add()
                .property().name(DirectusConnectionConfig.PropertyNames.REALM.getKey()).label("Keycloak realm").type(String.class.getSimpleName()).add()
                .property().name(DirectusConnectionConfig.PropertyNames.TTL.getKey()).label("Request TTL in milliseconds").type(String.class.getSimpleName()).add()
                .property().name(DirectusConnectionConfig.PropertyNames.SYNC_CREATE.getKey()).label("Should sync user creation").type(ProviderConfigProperty.BOOLEAN_TYPE).defaultValue(false).add()
                .property().name(DirectusConnectionConfig.PropertyNames.SYNC_UPDATE.getKey()).label("Should sync user update").type(ProviderConfigProperty.BOOLEAN_TYPE).defaultValue(false).add()
                .property().name(DirectusConnectionConfig.PropertyNames.SYNC_DELETE.getKey()).label("Should sync user deletion").type(ProviderConfigProperty.BOOLEAN_TYPE).defaultValue(false).add()
                .build();
    }

    /**
     * The pool's connection time-to-live is the config ttl in milliseconds. When ttl is unset, it
     * arrives as -1, which the pool treats as no time limit. Every request carries a JSON content
     * type and a bearer token header taken from the config.
     */
    private synchronized void configureHttpClient(DirectusConnectionConfig connectionConfig) {
        connectionManager = new PoolingHttpClientConnectionManager(connectionConfig.ttl(), TimeUnit.MILLISECONDS);
        httpClient = HttpClientBuilder.create()
                .setKeepAliveStrategy(DefaultConnectionKeepAliveStrategy.INSTANCE)
                .setConnectionReuseStrategy(DefaultClientConnectionReuseStrategy.INSTANCE)
                .setConnectionManager(connectionManager)
                .setDefaultHeaders(Set.of(
                        new BasicHeader(HTTP.CONTENT_TYPE, ContentType.APPLICATION_JSON.toString()),
                        new BasicHeader(HttpHeaders.AUTHORIZATION, "Bearer " + connectionConfig.token())
                ))
                .build();
    }
}
