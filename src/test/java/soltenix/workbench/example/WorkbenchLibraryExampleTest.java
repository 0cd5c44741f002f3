package soltenix.workbench.example;

import static org.junit.jupiter.api.Assertions.assertEquals;

import soltenix.stubs.StandInRuntime;
import soltenix.workbench.service.WorkbenchRunArchives;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WorkbenchLibraryExampleTest {
    @TempDir
    Path folder;
    final HttpClient client = HttpClient.newHttpClient();

    static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    HttpResponse<String> send(String url, String key, String body) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url));
        if (key != null) request.header("Authorization", "Bearer " + key);
        return client.send(body == null ? request.build() : request.POST(HttpRequest.BodyPublishers.ofString(body)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    StandInRuntime runtime;
    WorkbenchLibraryExample example;
    String runs;
    String ingress;

    @BeforeEach
    void start() throws Exception {
        System.setProperty("user.home", folder.resolve("home").toString());
        int port = freePort();
        int ingressPort = freePort();
        runtime = new StandInRuntime(0, "runtime-token", folder.resolve("runtime"));
        example = new WorkbenchLibraryExample(new String[] {"--port=" + port, "--ingress-port=" + ingressPort,
                "--config=" + folder.resolve("config.json"), "--runtime=http://127.0.0.1:" + runtime.port(),
                "--runtime-token=runtime-token", "--api-key=key"});
        runs = "http://127.0.0.1:" + port + "/api/example/runs";
        ingress = "http://127.0.0.1:" + ingressPort + "/api/external/v1/runs";
    }

    @AfterEach
    void stop() {
        example.close();
        runtime.close();
    }

    /** Starts a run through the extension route and reads it back until its report is final. */
    JSONObject runToEnd() throws Exception {
        String sessionId = new JSONObject(send(runs, "key", "{\"message\":\"hi\"}").body())
                .getJSONObject("data").getString("sessionId");
        JSONObject run = null;
        for (int i = 0; i < 100 && (run == null || !run.getJSONObject("report").getBoolean("terminal")); i++) {
            Thread.sleep(50);
            run = new JSONObject(send(runs + "/" + sessionId, "key", null).body()).getJSONObject("data");
        }
        return run;
    }

    @Test
    void extensionRouteNeedsCredentialsAndRunsOnTheBuiltinTarget() throws Exception {
        assertEquals(401, send(runs, null, "{}").statusCode());
        assertEquals(401, send(runs, "wrong", "{}").statusCode());
        JSONObject run = runToEnd();
        assertEquals("[hi]", run.getJSONObject("report").getJSONArray("output").toList().toString());
        assertEquals(3, run.getJSONObject("events").getJSONArray("events").length());
    }

    @Test
    void ingressAnswersOnItsPortBehindItsAuthenticator() throws Exception {
        assertEquals(401, send(ingress, null, null).statusCode());
        assertEquals(0, new JSONObject(send(ingress, "key", null).body()).getJSONObject("data").getInt("total"));
    }

    @Test
    void runArchiveListsTheExampleRun() throws Exception {
        String sessionId = runToEnd().getJSONObject("report").getString("sessionId");
        assertEquals(sessionId, WorkbenchRunArchives.configured(folder.resolve("config.json")).listRuns(new JSONObject())
                .getJSONArray("runs").getJSONObject(0).getString("runId"));
    }
}
