/*
 * Starts debug runs and keeps at most one active debug session per runtime target: a second start
 * on a target is refused until its session ends. Finished debug runs go to the run store with
 * kind debug.
 */
package soltenix.workbench.service;

import soltenix.workbench.transport.RuntimeTransport;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONObject;

/** Debug sessions on runtime targets. */
final class WorkbenchDebugManager {
    private static final Set<String> COMMANDS = Set.of("continue", "step", "pause");

    private final RuntimeTransport transport;
    private final WorkbenchRunStore runStore;
    private final Map<String, WorkbenchDebugSession> sessions = new ConcurrentHashMap<>();
    private final Map<String, WorkbenchDebugSession> activeByTarget = new ConcurrentHashMap<>();
    private final ExecutorService followers =
            WorkbenchExecutionManager.followerThreads("workbench-debug-follower");

    WorkbenchDebugManager(RuntimeTransport transport, WorkbenchRunStore runStore) {
        this.transport = transport;
        this.runStore = runStore;
    }

    /**
     * A blank templateId runs the main template; a non-blank operationPath starts there, with the
     * parameter overrides applied to that operation.
     */
    synchronized WorkbenchDebugSession start(JSONObject snapshot, String targetId, JSONObject variables,
            String templateId, String operationPath, JSONObject parameterOverrides, JSONArray breakpoints,
            String tracePolicy) {
        WorkbenchDebugSession active = activeByTarget.get(targetId);
        if (active != null && !active.isTerminal()) {
            throw new IllegalStateException("A debug session is already active on target " + targetId
                    + ": " + active.getSessionId());
        }
        JSONObject request = new JSONObject()
                .put("debug", true)
                .put("variables", variables == null ? new JSONObject() : variables)
                .put("templateId", templateId == null ? "" : templateId)
                .put("operationPath", operationPath == null ? "" : operationPath)
                .put("parameterOverrides", parameterOverrides == null ? new JSONObject() : parameterOverrides)
                .put("breakpoints", breakpoints == null ? new JSONArray() : breakpoints)
                .put("tracePolicy", tracePolicy == null ? "" : tracePolicy);
        WorkbenchDebugSession session = new WorkbenchDebugSession(transport, runStore, targetId, snapshot, request);
        sessions.put(session.getSessionId(), session);
        activeByTarget.put(targetId, session);
        WorkbenchExecutionManager.follow(followers, session);
        return session;
    }

    /** The summary of the target's running debug session, or null when there is none. */
    JSONObject active(String targetId) {
        WorkbenchDebugSession session = activeByTarget.get(targetId);
        return session == null || session.isTerminal() ? null : session.summaryJson();
    }

    JSONObject stopActive(String targetId) {
        WorkbenchDebugSession session = activeByTarget.get(targetId);
        JSONObject result = new JSONObject().put("targetId", targetId);
        if (session == null || session.isTerminal()) {
            return result.put("stopped", false);
        }
        return result.put("stopped", true).put("session", stop(session.getSessionId()));
    }

    WorkbenchDebugSession get(String sessionId) {
        return sessionId == null ? null : sessions.get(sessionId);
    }

    /** command: continue, step or pause; anything else is refused. */
    JSONObject sendCommand(String sessionId, JSONObject command) {
        WorkbenchDebugSession session = get(sessionId);
        String name = command == null ? "" : command.optString("command", "");
        if (!COMMANDS.contains(name)) {
            throw new IllegalArgumentException("Unknown debug command: " + name);
        }
        if (session.isTerminal()) {
            throw new IllegalStateException("Debug session has ended.");
        }
        session.command(new JSONObject().put("command", name));
        return session.summaryJson();
    }

    JSONObject stop(String sessionId) {
        WorkbenchDebugSession session = get(sessionId);
        if (!session.isTerminal()) {
            session.command(new JSONObject().put("command", "stop"));
        }
        return session.summaryJson();
    }

    /** The paused position and the run's variables, as the runtime last reported them. */
    JSONObject snapshot(String sessionId) {
        WorkbenchDebugSession session = get(sessionId);
        JSONObject state = session.state();
        return session.summaryJson()
                .put("pausedAt", state.optString("pausedAt", ""))
                .put("currentOperation", state.opt("currentOperation") == null ? JSONObject.NULL : state.get("currentOperation"))
                .put("variables", state.optJSONObject("variables") == null ? new JSONObject() : state.getJSONObject("variables"));
    }

    void shutdown() {
        followers.shutdownNow();
    }
}
