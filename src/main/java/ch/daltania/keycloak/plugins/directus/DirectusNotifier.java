/*
 * Wraps three calls to the Directus users endpoint: a lookup by email, a POST that creates a user
 * and a PATCH that updates one by its Directus ID. Every request goes through execute, which hands
 * it to the shared HTTP client with a BasicResponseHandler. That way the answer body comes back as
 * a string, and a failing status surfaces as an IOException to the caller. The create and update
 * bodies are the DTO turned into JSON by withBody.
 */
package ch.daltania.keycloak.plugins.directus;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.CloseableHttpClient;
import org.keycloak.util.JsonSerialization;

/**
 * Sends users to Directus's REST API. The client's default headers carry the content type and the token.
 */
public class DirectusNotifier {

    /**
     * Passed in and used by every call; this class never closes it.
     */
    private final CloseableHttpClient httpClient;
    /**
     * Its url() is prefixed verbatim to each path.
     */
    private final DirectusConnectionConfig config;

    public DirectusNotifier(CloseableHttpClient httpClient, DirectusConnectionConfig config) {
        this.httpClient = httpClient;
        this.config = config;
    }

    /**
     * @return the first Directus user with the email, or null if none
     */
    public UserRoleDto getUserByEmail(String email) throws IOException {
        // filter[email][_eq]=<email>
        final var request = new HttpGet(config.url() + "/users?filter%5Bemail%5D%5B_eq%5D=" + URLEncoder.encode(email, StandardCharsets.UTF_8));
        // The answer is read as a list wrapper whose data array holds the matching users.
        final var users = JsonSerialization.readValue(execute(request), UserRoleListDto.class);
        // A missing or empty data array gives null; otherwise only the first match is returned,
        // even when several users share the email.
        return users.data() == null || users.data().length == 0 ? null : users.data()[0];
    }

    public void notifyUserCreated(UserRoleDto dto) throws IOException {
        execute(withBody(new HttpPost(config.url() + "/users"), dto));
    }

    public void notifyUserUpdated(String id, UserRoleDto dto) throws IOException {
        // The id is the Directus user ID, as returned by getUserByEmail, appended without
        // encoding.
        execute(withBody(new HttpPatch(config.url() + "/users/" + id), dto));
    }

    private static HttpUriRequest withBody(HttpEntityEnclosingRequestBase request, UserRoleDto dto) throws IOException {
        // Because of the DTO's NON_NULL rule, null fields such as id, or a role the user lacks,
        // are left out of the JSON body.
        request.setEntity(new StringEntity(JsonSerialization.writeValueAsString(dto), ContentType.APPLICATION_JSON));
        return request;
    }

    /**
     * @return the answer's body
     * @throws IOException also when the answer isn't 2xx
     */
    private String execute(HttpUriRequest request) throws IOException {
        // BasicResponseHandler returns the entity as a string and throws an HttpResponseException,
        // an IOException, for a status of 300 or more.
        return httpClient.execute(request, new BasicResponseHandler());
    }
}
