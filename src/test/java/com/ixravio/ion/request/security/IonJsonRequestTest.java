package com.ixravio.ion.request.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.android.volley.Request;
import com.google.gson.JsonObject;
import com.ixravio.ion.provisioning.ProvisionedTenant;
import com.ixravio.ion.security.IonApplication;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.ixravio.ion.session.IonSessionUtils;
import com.ixravio.testing.StandIn;
import com.ixravio.testing.StandIn.Answer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@RunWith(RobolectricTestRunner.class)
public class IonJsonRequestTest {

    private HttpServer server;

    @After
    public void tearDown() {
        // Both tests assign the server field, so it is stopped here with no wait for open
        // exchanges.
        server.stop(0);
        IonSessionUtils.clear(IonApplication.getInstance());
    }

    @Test
    public void bodyNoContentAndErrorReachTheListenerWithTheSecurityHeaders() throws IOException {
        Map<String, String> tenantKeys = new ConcurrentHashMap<>();
        // Port 0 lets the system choose a free loopback port, which is read back from getAddress
        // below.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            // String.valueOf turns a missing header into "null", because ConcurrentHashMap rejects
            // null values.
            tenantKeys.put(ex.getRequestURI().getPath(), String.valueOf(ex.getRequestHeaders().getFirst("Ixravio-Tenant-Key")));
            // /empty answers with no body, and every other path answers with its own name, e.g.
            // /found gives {"name":"found"}.
            byte[] body = ex.getRequestURI().getPath().equals("/empty") ? new byte[0]
                    : ("{\"name\":\"" + ex.getRequestURI().getPath().substring(1) + "\"}").getBytes(StandardCharsets.UTF_8);
            // /missing is a 404 even though it has a body, and an empty body otherwise means 204.
            int status = ex.getRequestURI().getPath().equals("/missing") ? 404 : body.length == 0 ? 204 : 200;
            // For HttpServer, -1 means no body follows, while 0 would mean a chunked body of
            // unknown length.
            ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        ProvisionedTenant tenant = new ProvisionedTenant();
        tenant.tenantId = "tenant-1";
        // This tenant id is what each request is expected to send as Ixravio-Tenant-Key.
        IonAuthnSessionUtils.setTenant(tenant);
        IonApplication app = IonApplication.getInstance();

        Answer<JsonObject> body = new Answer<>();
        Answer<String> empty = new Answer<>();
        Answer<JsonObject> missing = new Answer<>();
        IonJsonRequest<JsonObject> fetch = new IonJsonRequest<>("Fetch", Request.Method.GET, base + "/found", body, null, JsonObject.class, app);
        app.getQueue().add(fetch);
        app.getQueue().add(new IonStringRequest("Delete", Request.Method.DELETE, base + "/empty", empty, null, app));
        app.getQueue().add(new IonJsonRequest<>("Post", Request.Method.POST, base + "/missing", missing, "{}".getBytes(StandardCharsets.UTF_8), JsonObject.class, app));
        // All three requests share one queue, and the wait ends only when every listener has
        // finished, in whatever order.
        StandIn.idleUntil(() -> body.finished && empty.finished && missing.finished);

        assertEquals("found", body.response.data.get("name").getAsString());
        assertEquals("Fetch", fetch.getDescription());
        assertEquals("tenant-1", tenantKeys.get("/found"));
        assertEquals("tenant-1", tenantKeys.get("/empty"));
        // A 204 reaches the listener as noContent, not as an error.
        assertEquals(204, empty.noContent.statusCode);
        assertNull(empty.error);
        assertNull(missing.response);
        // A 404 arrives as an error carrying the network response, and no parsed response is set.
        assertEquals(404, missing.error.networkResponse.statusCode);
    }

    @Test
    public void aJsonBodyWithoutACharsetIsReadAsUtf8() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            // The non-ASCII letters take two bytes each in UTF-8, so reading them with Volley's
            // ISO-8859-1 default would garble them.
            byte[] body = "{\"name\":\"Zo\u00eb M\u00fcller\"}".getBytes(StandardCharsets.UTF_8);
            // The content type has no charset parameter, on purpose.
            ex.getResponseHeaders().set("Content-Type", "application/json");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        IonApplication app = IonApplication.getInstance();

        Answer<JsonObject> answer = new Answer<>();
        app.getQueue().add(new IonJsonRequest<>("Fetch", Request.Method.GET, "http://127.0.0.1:" + server.getAddress().getPort() + "/user", answer, null, JsonObject.class, app));
        StandIn.idleUntil(() -> answer.finished);

        assertEquals("Zo\u00eb M\u00fcller", answer.response.data.get("name").getAsString());
    }
}
