package soltenix.workbench.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import soltenix.stubs.StandInRuntime;

import java.net.Socket;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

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

    /**
     * Runtime and server are created afresh for every test and closed in stop, so no run, target
     * or workspace carries over between tests.
     */
    @BeforeEach
    void start() throws Exception {
        // Port 0 lets the system choose a free port, which runtime.port() reads back for the
        // target's baseUrl.
        runtime = new StandInRuntime(0, "secret", folder.resolve("runtime"));
        server = new TestServer(folder);
        server.call("POST", "/api/runtime-targets", new JSONObject().put("targetId", "stand-in")
                .put("baseUrl", "http://127.0.0.1:" + runtime.port()).put("apiToken", "secret"));
        Path workspace = server.workspace(folder);
        // demo declares count = 1. Given count 3 and name ab, the condition 3 > 1 and not
        // empty('ab') holds, helper sets total to 3 + len('ab') = 5, and the last log writes
        // "total 5".
        application(workspace, "demo", "{\"variables\":[{\"name\":\"count\",\"value\":1}],\"operations\":["
                + "{\"type\":\"if\",\"parameters\":{\"condition\":\"${count > 1 and not empty(name)}\",\"then\":["
                + "{\"type\":\"callTemplate\",\"parameters\":{\"templateId\":\"helper\"}}]}},"
                + "{\"type\":\"log\",\"parameters\":{\"message\":\"total ${total}\"}}]}");
        Files.createDirectories(workspace.resolve("demo/templates"));
        Files.writeString(workspace.resolve("demo/templates/helper.json"), "{\"operations\":[{\"type\":\"setVariable\","
                + "\"parameters\":{\"name\":\"total\",\"value\":\"${count + len(name)}\"}}]}");
        Files.writeString(workspace.resolve("demo/templates/other.json"), "{\"operations\":[{\"type\":\"setVariable\","
                + "\"parameters\":{\"name\":\"total\",\"value\":\"${'other ' + name}\"}}]}");
        // A 60000 ms wait keeps this run alive long enough to be stopped while it is still
        // running.
        application(workspace, "slow", "{\"operations\":[{\"type\":\"wait\",\"parameters\":{\"milliseconds\":60000}}]}");
    }

    @AfterEach
    void stop() {
        server.close();
        runtime.close();
    }

    /**
     * Writes app.json with the id as both id and name, plus the given __main__.json; the lint and
     * edit tests reuse it to build their applications.
     */
    static void application(Path workspace, String id, String main) throws Exception {
        Files.createDirectories(workspace.resolve(id));
        Files.writeString(workspace.resolve(id + "/app.json"), new JSONObject().put("applicationId", id)
                .put("applicationName", id).toString());
        Files.writeString(workspace.resolve(id + "/__main__.json"), main);
    }

    /** Starts a run and polls its session until it ends. */
    JSONObject runToEnd(String applicationId, JSONObject variables) throws Exception {
        // The executions route answers with the new sessionId, which names the /api/executions
        // path that waitForEnd polls.
        String sessionId = server.call("POST", "/api/workspaces/ws/applications/" + applicationId + "/executions",
                new JSONObject().put("variables", variables)).getJSONObject("data").getString("sessionId");
        return waitForEnd("/api/executions/" + sessionId);
    }

    /** Opens the session's event stream, drops it after the first bytes and waits for its handler to end. */
    boolean droppedStreamEnds(String session, String handler) throws Exception {
        // A raw socket lets the test cut the connection right after the first read; leaving the
        // try block closes it, and that close is the drop.
        try (Socket client = new Socket("127.0.0.1", URI.create(server.base).getPort())) {
            client.getOutputStream().write(("GET " + session + "/events/stream HTTP/1.1\r\nHost: x\r\n\r\n").getBytes());
            client.getInputStream().read(new byte[1024]);
        }
        // Up to 50 checks, 100 ms apart (about five seconds), look for any live thread still
        // inside a method with the handler's name; if none is found, the server has left its
        // handler.
        for (int i = 0; i < 50; i++) {
            if (Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                    .noneMatch(frame -> frame.getMethodName().equals(handler))) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }

    /**
     * Polls up to 100 times, 100 ms apart (about ten seconds), until the summary reports terminal,
     * and otherwise fails, naming the path.
     */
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
        // The target registered in start is expected to be the first one listed.
        assertEquals("stand-in", server.call("GET", "/api/runtime-targets", null).getJSONObject("data")
                .getJSONArray("targets").getJSONObject(0).getString("targetId"));
        JSONObject probe = server.call("POST", "/api/runtime-targets/probe", new JSONObject().put("targetId", "stand-in"))
                .getJSONObject("data");
        assertTrue(probe.getBoolean("success"));
        assertTrue(probe.getJSONObject("runtime").getJSONArray("operationTypes").toList().contains("callTemplate"));
        // Probing with a wrong token in place of the stored one makes the StandInRuntime answer
        // 401, and the probe should report failure with that status in its message.
        JSONObject refused = server.call("POST", "/api/runtime-targets/probe", new JSONObject().put("targetId", "stand-in")
                .put("baseUrl", "http://127.0.0.1:" + runtime.port()).put("apiToken", "wrong")).getJSONObject("data");
        assertFalse(refused.getBoolean("success"));
        assertTrue(refused.getString("errorMessage").contains("401"));
        // Deleting twice shows the first delete took effect: the second finds nothing and gets
        // 404.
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
        // after=1 leaves out the first event, so the list starts at sequence 2; the third event
        // listed is expected to come from inside the helper template.
        JSONArray events = server.call("GET", path + "/events?after=1", null).getJSONObject("data").getJSONArray("events");
        assertEquals(2, events.getJSONObject(0).getInt("sequence"));
        assertEquals("helper", events.getJSONObject(2).getString("templateId"));
        HttpResponse<String> stream = server.client.send(HttpRequest.newBuilder(URI.create(server.base + path
                + "/events/stream")).build(), HttpResponse.BodyHandlers.ofString());
        // Reading the stream to its end needs the run to be over. Splitting on the event name
        // gives one piece more than there are events, hence the minus one.
        assertEquals(summary.getInt("eventCount"), stream.body().split("event: execution-event").length - 1);
        // The report route answers with the report itself at the top level, not inside data, so it
        // is read with the plain client.
        JSONObject report = new JSONObject(server.client.send(HttpRequest.newBuilder(URI.create(server.base + path
                + "/report")).build(), HttpResponse.BodyHandlers.ofString()).body());
        assertEquals(5, report.getJSONObject("variables").getInt("total"));
        assertEquals("[total 5]", report.getJSONArray("output").toList().toString());
    }

    @Test
    void stopsALongRunAndReportsAFailedOne() throws Exception {
        String sessionId = server.call("POST", "/api/workspaces/ws/applications/slow/executions", new JSONObject())
                .getJSONObject("data").getString("sessionId");
        // While the slow run is still waiting, dropping its event stream must not leave the stream
        // handler running.
        assertTrue(droppedStreamEnds("/api/executions/" + sessionId, "handleExecutionEventStream"));
        server.call("POST", "/api/executions/" + sessionId + "/stop", null);
        assertEquals("stopped", waitForEnd("/api/executions/" + sessionId).getString("status"));
        // Without name, count 3 makes the left side of and hold, so empty(name) is evaluated
        // rather than skipped, and the run fails on the unknown variable.
        JSONObject failed = runToEnd("demo", new JSONObject().put("count", 3));
        assertEquals("failed", failed.getString("status"));
        assertTrue(failed.getString("errorMessage").contains("Unknown variable: name"));
    }

    @Test
    void keepsFinishedRunsInRunHistory() throws Exception {
        String runId = runToEnd("demo", new JSONObject().put("count", 3).put("name", "ab")).getString("sessionId");
        // With no variables, count stays 1, the if does nothing, and the final log fails because
        // total was never set. Filtering by completed therefore leaves only the first run.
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
        // WorkbenchRunArchives reads run storage through the config.json in the test folder; with
        // no filter it lists both runs, the failed one included.
        assertEquals(2, WorkbenchRunArchives.configured(folder.resolve("config.json")).listRuns(new JSONObject()).getInt("total"));
        server.call("GET", "/api/run-history/unknown", null);
        assertEquals(404, server.status);
    }

    @Test
    void settingsShowRunStorageAndPruneOnRetentionChange() throws Exception {
        // This run fails for lack of variables, yet it still counts as one stored run.
        String runId = runToEnd("demo", new JSONObject()).getString("sessionId");
        JSONObject settings = server.call("GET", "/api/workbench/settings?targetId=stand-in", null).getJSONObject("data");
        assertEquals(1, settings.getJSONObject("runStorage").getInt("runCount"));
        assertTrue(settings.getJSONObject("runtimeLocation").getString("traceRoot").endsWith("traces"));
        // Moving finishedAt far into the past in the stored run.json makes the 10-day retention
        // set next prune it, so run history then lists none.
        Path record = Path.of(settings.getJSONObject("runStorage").getString("localPath"), runId, "run.json");
        Files.writeString(record, new JSONObject(Files.readString(record)).put("finishedAt", "2020-01-01T00:00:00Z").toString());
        server.call("PUT", "/api/workbench/settings", new JSONObject().put("runHistory", new JSONObject().put("retentionDays", 10)));
        assertEquals(0, server.call("GET", "/api/run-history", null).getJSONObject("data").getInt("total"));
    }

    JSONObject startDebug(JSONObject request) throws Exception {
        return server.call("POST", "/api/workspaces/ws/applications/demo/debug-sessions", request);
    }

    /** Polls the snapshot until the session pauses at the path, or ends for an empty path. */
    JSONObject waitForPause(String session, String operationPath) throws Exception {
        // For a non-empty path, a matching pausedAt is enough. pausedAt is also empty while the
        // run is going, so an empty path needs terminal as well. Polls up to 100 times, 50 ms
        // apart.
        for (int i = 0; i < 100; i++) {
            JSONObject snapshot = server.call("GET", session + "/snapshot", null).getJSONObject("data");
            if (snapshot.getString("pausedAt").equals(operationPath)
                    && (!operationPath.isEmpty() || snapshot.getBoolean("terminal"))) {
                return snapshot;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("The session did not reach " + operationPath);
    }

    @Test
    void preparesTheStartContextOfANestedOperation() throws Exception {
        // The nested path points at the callTemplate inside the then branch, and exactly one
        // warning is expected for starting there.
        JSONObject context = server.call("POST", "/api/workspaces/ws/applications/demo/debug/prepare-start-context",
                new JSONObject().put("operationPath", "operations[0].parameters.then[0]")).getJSONObject("data");
        assertEquals("callTemplate", context.getJSONObject("selectedOperation").getString("type"));
        assertEquals(1, context.getJSONArray("warnings").length());
        // For the top-level if, the required variables are expected to be count and name, the two
        // its condition reads, in that order.
        context = server.call("POST", "/api/workspaces/ws/applications/demo/debug/prepare-start-context",
                new JSONObject().put("operationPath", "operations[0]")).getJSONObject("data");
        assertEquals("[\"count\",\"name\"]", new JSONArray(context.getJSONArray("requiredVariables").toList().stream()
                .map(item -> ((java.util.Map<?, ?>) item).get("name")).toList()).toString());
    }

    @Test
    void debugsWithBreakpointsStepsAndContinue() throws Exception {
        // Breakpoints are given in both forms, a {templateId, operationPath} object for
        // operations[0] and a plain path string for operations[1].
        String session = "/api/debug/sessions/" + startDebug(new JSONObject()
                .put("variables", new JSONObject().put("count", 3).put("name", "ab"))
                .put("breakpoints", new JSONArray().put(new JSONObject().put("templateId", "__main__")
                        .put("operationPath", "operations[0]")).put("operations[1]")))
                .getJSONObject("data").getString("sessionId");
        assertEquals(3, waitForPause(session, "operations[0]").getJSONObject("variables").getInt("count"));
        // A dropped event stream must also end its handler while the debug session is paused.
        assertTrue(droppedStreamEnds(session, "handleDebugEventStream"));
        // Only one debug session may run per target: a second start while this one is paused gets
        // 400, and the active route still names the first session.
        startDebug(new JSONObject());
        assertEquals(400, server.status);
        assertEquals(session.substring(session.lastIndexOf('/') + 1), server.call("GET", "/api/debug/active?targetId=stand-in", null)
                .getJSONObject("data").getString("sessionId"));
        // An unknown command is refused with 400.
        server.call("POST", session + "/commands", new JSONObject().put("command", "jump"));
        assertEquals(400, server.status);
        // step resumes and pauses again at the next operation reached, the callTemplate inside the
        // then branch.
        server.call("POST", session + "/commands", new JSONObject().put("command", "step"));
        assertEquals("callTemplate", waitForPause(session, "operations[0].parameters.then[0]")
                .getJSONObject("currentOperation").getString("type"));
        // continue runs on to the breakpoint at operations[1]; by then helper has set total to 3 +
        // 2 = 5.
        server.call("POST", session + "/commands", new JSONObject().put("command", "continue"));
        assertEquals(5, waitForPause(session, "operations[1]").getJSONObject("variables").getInt("total"));
        server.call("POST", session + "/commands", new JSONObject().put("command", "continue"));
        // An empty path waits until the session has ended.
        assertEquals("completed", waitForPause(session, "").getString("status"));
        JSONArray events = server.call("GET", session + "/events?after=0", null).getJSONObject("data").getJSONArray("events");
        HttpResponse<String> stream = server.client.send(HttpRequest.newBuilder(URI.create(server.base + session
                + "/events/stream")).build(), HttpResponse.BodyHandlers.ofString());
        // Each streamed event has one data line after a newline, so splitting on it gives one
        // piece more than the number of events.
        assertEquals(events.length(), stream.body().split("\ndata: ").length - 1);
        assertEquals("[total 5]", new JSONObject(server.client.send(HttpRequest.newBuilder(URI.create(server.base + session
                + "/report")).build(), HttpResponse.BodyHandlers.ofString()).body()).getJSONArray("output").toList().toString());
        assertEquals("debug", server.call("GET", "/api/run-history?kind=debug", null).getJSONObject("data")
                .getJSONArray("runs").getJSONObject(0).getString("kind"));
    }

    @Test
    void stopsTheActiveSessionAndRunsFromANestedOperation() throws Exception {
        // This session pauses at operations[0]. Stopping the target's active session must report
        // stopped, which frees the target for the next start.
        startDebug(new JSONObject().put("breakpoints", new JSONArray().put("operations[0]")));
        JSONObject stopped = server.call("POST", "/api/debug/active/stop", new JSONObject().put("targetId", "stand-in"));
        assertTrue(stopped.getJSONObject("data").getBoolean("stopped"));
        // Run From Here on the nested callTemplate, with templateId overridden to other. The if
        // before it is not evaluated, so count 1 does not matter, and other sets total to 'other '
        // + 'abc' = "other abc".
        String session = "/api/debug/sessions/" + startDebug(new JSONObject()
                .put("variables", new JSONObject().put("count", 1).put("name", "abc"))
                .put("operationPath", "operations[0].parameters.then[0]")
                .put("parameterOverrides", new JSONObject().put("templateId", "other")))
                .getJSONObject("data").getString("sessionId");
        JSONObject ended = waitForPause(session, "");
        assertEquals("other abc", ended.getJSONObject("variables").getString("total"));
        // Once that run has ended, the target has no active debug session and data is null.
        assertTrue(server.call("GET", "/api/debug/active?targetId=stand-in", null).isNull("data"));
    }
}
