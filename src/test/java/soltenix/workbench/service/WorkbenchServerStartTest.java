/*
 * Starts a TestServer in a temporary folder and checks two plain routes. The health route answers
 * up and echoes the locale query parameter as its Content-Language, and /favicon.ico, with
 * redirects followed, ends at the PNG touch icon.
 */
package soltenix.workbench.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WorkbenchServerStartTest {
    @TempDir
    Path folder;

    @Test
    void startsAndAnswersHealthAndFavicon() throws Exception {
        try (TestServer server = new TestServer(folder)) {
            HttpResponse<String> health = server.client.send(HttpRequest.newBuilder(
                    URI.create(server.base + "/api/workbench/health?locale=ko-KR")).build(),
                    HttpResponse.BodyHandlers.ofString());
            assertEquals("up", new JSONObject(health.body()).getJSONObject("data").getString("status"));
            assertEquals("ko-KR", health.headers().firstValue("Content-Language").orElse(""));
            // A separate client set to follow normal redirects lets the test check the final URI
            // and the content type served there.
            HttpResponse<byte[]> icon = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build()
                    .send(HttpRequest.newBuilder(URI.create(server.base + "/favicon.ico")).build(),
                            HttpResponse.BodyHandlers.ofByteArray());
            assertTrue(icon.uri().getPath().endsWith("/assets/soltenix-touch-icon.png"));
            assertEquals("image/png", icon.headers().firstValue("Content-Type").orElse(""));
        }
    }
}
