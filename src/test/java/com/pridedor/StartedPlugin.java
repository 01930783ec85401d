package com.pridedor;

import com.atlassian.jira.standin.JiraStandIn;
import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.extension.AfterAllCallback;
import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

/**
 * Starts the plug-in as the start command does (in-memory database, a free port) and calls it as
 * its users do. Use it as a static @RegisterExtension field.
 */
public class StartedPlugin implements BeforeAllCallback, AfterAllCallback {
    private final HttpClient client = HttpClient.newHttpClient();
    private JiraStandIn host;

    @Override
    public void beforeAll(ExtensionContext context) throws Exception {
        host = new JiraStandIn(0, "mem");
    }

    @Override
    public void afterAll(ExtensionContext context) {
        host.close();
    }

    public <T> T component(Class<T> type) {
        return host.getComponent(type);
    }

    /**
     * Sends the request as the user (whose password is the user name in the stand-in's data) and
     * answers the status and the body parsed as JSON (null when empty).
     */
    public Reply call(String user, String method, String path, String json) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + host.getPort() + path))
                .method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json))
                .header("Content-Type", "application/json");
        if (user != null) {
            request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + user).getBytes(StandardCharsets.UTF_8)));
        }
        HttpResponse<String> response = client.send(request.build(), HttpResponse.BodyHandlers.ofString());
        return new Reply(response.statusCode(), response.body().isEmpty() ? null : new Gson().fromJson(response.body(), JsonElement.class));
    }

    /**
     * Fetches a screen as the user (null: anonymous) and answers the status and the page.
     */
    public Page page(String user, String path) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + host.getPort() + path));
        if (user != null) {
            request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + user).getBytes(StandardCharsets.UTF_8)));
        }
        HttpResponse<String> response = client.send(request.build(), HttpResponse.BodyHandlers.ofString());
        return new Page(response.statusCode(), response.body(), response.headers().firstValue("WWW-Authenticate").orElse(null));
    }

    public static final class Page {
        public final int status;
        public final String html;
        public final String challenge;

        Page(int status, String html, String challenge) {
            this.status = status;
            this.html = html;
            this.challenge = challenge;
        }

        @Override
        public String toString() {
            return status + " " + html;
        }
    }

    public static final class Reply {
        public final int status;
        public final JsonElement body;

        Reply(int status, JsonElement body) {
            this.status = status;
            this.body = body;
        }

        @Override
        public String toString() {
            return status + " " + body;
        }
    }
}
