package soltenix.workbench.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import soltenix.stubs.StandInRuntime;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs applications through the routes on the stand-in runtime, started in-process. */
class WorkbenchRuntimeRoutesTest {
    @TempDir
    Path folder;
    StandInRuntime runtime;
    TestServer server;

    @BeforeEach
    void start() throws Exception {
        runtime = new StandInRuntime(0, "secret", folder.resolve("runtime"));
        server = new TestServer(folder);
        server.call("POST", "/api/runtime-targets", new JSONObject().put("targetId", "stand-in")
                .put("baseUrl", "http://127.0.0.1:" + runtime.port()).put("apiToken", "secret"));
        Path workspace = server.workspace(folder);
        application(workspace, "demo", "{\"variables\":[{\"name\":\"count\",\"value\":1}],\"operations\":["
                + "{\"type\":\"if\",\"parameters\":{\"condition\":\"${count > 1 and not empty(name)}\",\"then\":["
                + "{\"type\":\"callTemplate\",\"parameters\":{\"templateId\":\"helper\"}}]}},"
                + "{\"type\":\"log\",\"parameters\":{\"message\":\"total ${total}\"}}]}");
        Files.createDirectories(workspace.resolve("demo/templates"));
        Files.writeString(workspace.resolve("demo/templates/helper.json"), "{\"operations\":[{\"type\":\"setVariable\","
                + "\"parameters\":{\"name\":\"total\",\"value\":\"${count + len(name)}\"}}]}");
        application(workspace, "slow", "{\"operations\":[{\"type\":\"wait\",\"parameters\":{\"milliseconds\":60000}}]}");
    }

    @AfterEach
    void stop() {
        server.close();
        runtime.close();
    }

    static void application(Path workspace, String id, String main) throws Exception {
        Files.createDirectories(workspace.resolve(id));
        Files.writeString(workspace.resolve(id + "/app.json"), new JSONObject().put("applicationId", id)
                .put("applicationName", id).toString());
        Files.writeString(workspace.resolve(id + "/__main__.json"), main);
    }

    /** Starts a run and polls its session until it ends. */
    JSONObject runToEnd(String applicationId, JSONObject variables) throws Exception {
        String sessionId = server.call("POST", "/api/workspaces/ws/applications/" + applicationId + "/executions",
                new JSONObject().put("variables", variables)).getJSONObject("data").getString("sessionId");
        return waitForEnd("/api/executions/" + sessionId);
    }

    JSONObject waitForEnd(String path) throws Exception {
        for (int i = 0; i < 100; i++) {
            JSONObject summary = server.call("GET", path, null).getJSONObject("data");
            if (summary.getBoolean("terminal")) {
                return summary;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("The session did not end: " + path);
    }

    @Test
    void savesProbesAndDeletesRuntimeTargets() throws Exception {
        assertEquals("stand-in", server.call("GET", "/api/runtime-targets", null).getJSONObject("data")
                .getJSONArray("targets").getJSONObject(0).getString("targetId"));
        JSONObject probe = server.call("POST", "/api/runtime-targets/probe", new JSONObject().put("targetId", "stand-in"))
                .getJSONObject("data");
        assertTrue(probe.getBoolean("success"));
        assertTrue(probe.getJSONObject("runtime").getJSONArray("operationTypes").toList().contains("callTemplate"));
        JSONObject refused = server.call("POST", "/api/runtime-targets/probe", new JSONObject().put("targetId", "stand-in")
                .put("baseUrl", "http://127.0.0.1:" + runtime.port()).put("apiToken", "wrong")).getJSONObject("data");
        assertFalse(refused.getBoolean("success"));
        assertTrue(refused.getString("errorMessage").contains("401"));
        server.call("DELETE", "/api/runtime-targets/stand-in", null);
        assertEquals(200, server.status);
        server.call("DELETE", "/api/runtime-targets/stand-in", null);
        assertEquals(404, server.status);
    }

    @Test
    void runsAnApplicationAndFollowsItsEvents() throws Exception {
        JSONObject summary = runToEnd("demo", new JSONObject().put("count", 3).put("name", "ab"));
        assertEquals("completed", summary.getString("status"));
        String path = "/api/executions/" + summary.getString("sessionId");
        JSONArray events = server.call("GET", path + "/events?after=1", null).getJSONObject("data").getJSONArray("events");
        assertEquals(2, events.getJSONObject(0).getInt("sequence"));
        assertEquals("helper", events.getJSONObject(2).getString("templateId"));
        HttpResponse<String> stream = server.client.send(HttpRequest.newBuilder(URI.create(server.base + path
                + "/events/stream")).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(summary.getInt("eventCount"), stream.body().split("event: execution-event").length - 1);
        JSONObject report = new JSONObject(server.client.send(HttpRequest.newBuilder(URI.create(server.base + path
                + "/report")).build(), HttpResponse.BodyHandlers.ofString()).body());
        assertEquals(5, report.getJSONObject("variables").getInt("total"));
        assertEquals("[total 5]", report.getJSONArray("output").toList().toString());
    }

    @Test
    void stopsALongRunAndReportsAFailedOne() throws Exception {
        String sessionId = server.call("POST", "/api/workspaces/ws/applications/slow/executions", new JSONObject())
                .getJSONObject("data").getString("sessionId");
        server.call("POST", "/api/executions/" + sessionId + "/stop", null);
        assertEquals("stopped", waitForEnd("/api/executions/" + sessionId).getString("status"));
        JSONObject failed = runToEnd("demo", new JSONObject().put("count", 3));
        assertEquals("failed", failed.getString("status"));
        assertTrue(failed.getString("errorMessage").contains("Unknown variable: name"));
    }

    @Test
    void keepsFinishedRunsInRunHistory() throws Exception {
        String runId = runToEnd("demo", new JSONObject().put("count", 3).put("name", "ab")).getString("sessionId");
        runToEnd("demo", new JSONObject());
        JSONObject listed = server.call("GET", "/api/run-history?status=completed&q=demo", null).getJSONObject("data");
        assertEquals(1, listed.getInt("total"));
        assertEquals(runId, listed.getJSONArray("runs").getJSONObject(0).getString("runId"));
        assertEquals("demo", server.call("GET", "/api/run-history/" + runId, null).getJSONObject("data").getString("applicationId"));
        assertEquals(3, server.call("GET", "/api/run-history/" + runId + "/report", null)
                .getJSONObject("data").getJSONObject("variables").getInt("count"));
        assertEquals("output.log", server.call("GET", "/api/run-history/" + runId + "/trace", null)
                .getJSONObject("data").getJSONArray("artifacts").getJSONObject(0).getString("fileName"));
        HttpResponse<String> artifact = server.client.send(HttpRequest.newBuilder(URI.create(server.base
                + "/api/run-history/" + runId + "/trace/artifacts/files/output.log")).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals("total 5\n", artifact.body());
        assertEquals(2, WorkbenchRunArchives.configured(folder.resolve("config.json")).listRuns(new JSONObject()).getInt("total"));
        server.call("GET", "/api/run-history/unknown", null);
        assertEquals(404, server.status);
    }

    @Test
    void settingsShowRunStorageAndPruneOnRetentionChange() throws Exception {
        String runId = runToEnd("demo", new JSONObject()).getString("sessionId");
        JSONObject settings = server.call("GET", "/api/workbench/settings?targetId=stand-in", null).getJSONObject("data");
        assertEquals(1, settings.getJSONObject("runStorage").getInt("runCount"));
        assertTrue(settings.getJSONObject("runtimeLocation").getString("traceRoot").endsWith("traces"));
        Path record = Path.of(settings.getJSONObject("runStorage").getString("localPath"), runId, "run.json");
        Files.writeString(record, new JSONObject(Files.readString(record)).put("finishedAt", "2020-01-01T00:00:00Z").toString());
        server.call("PUT", "/api/workbench/settings", new JSONObject().put("runHistory", new JSONObject().put("retentionDays", 10)));
        assertEquals(0, server.call("GET", "/api/run-history", null).getJSONObject("data").getInt("total"));
    }
}
