package soltenix.workbench.service;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;

/** Starts a WorkbenchServer on a free port over a temporary config and home folder. */
final class TestServer implements AutoCloseable {
    final HttpClient client = HttpClient.newHttpClient();
    final WorkbenchServer server;
    final String base;
    int status;

    TestServer(Path folder) throws IOException {
        this(folder, WorkbenchServerOptions.fromArgs(new String[] {
                "--no-open", "--port=" + freePort(), "--config=" + folder.resolve("config.json")}));
    }

    TestServer(Path folder, WorkbenchServerOptions options) {
        System.setProperty("user.home", folder.resolve("home").toString());
        server = new WorkbenchServer(options);
        server.start();
        base = "http://127.0.0.1:" + options.port;
    }

    static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Sends a JSON body (or none for a null body) and answers the parsed envelope. */
    JSONObject call(String method, String path, Object body) throws Exception {
        HttpRequest.BodyPublisher publisher = body == null
                ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body.toString());
        return send(HttpRequest.newBuilder(URI.create(base + path)).method(method, publisher).build());
    }

    JSONObject send(HttpRequest request) throws Exception {
        HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
        status = response.statusCode();
        return new JSONObject(response.body());
    }

    /** Saves a workspace "ws" over a new folder and answers that folder. */
    Path workspace(Path folder) throws Exception {
        Path root = Files.createDirectories(folder.resolve("ws"));
        call("POST", "/api/workspaces", new JSONObject().put("workspaceId", "ws").put("path", root.toString()));
        return root;
    }

    @Override
    public void close() {
        server.close();
    }
}
