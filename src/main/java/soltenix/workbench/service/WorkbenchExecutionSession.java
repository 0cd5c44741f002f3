/*
 * Follows one run on a runtime: each poll asks the runtime for the events after the last one seen
 * and for the run's status. When the run ends, the session fetches the report with its trace and
 * hands the finished run to the run sink once.
 */
package soltenix.workbench.service;

import soltenix.interfaces.util.FailureDiagnostics;
import soltenix.workbench.transport.RuntimeTransport;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/** A run of an application snapshot on a runtime target. */
public class WorkbenchExecutionSession {
    private static final Set<String> TERMINAL = Set.of("completed", "failed", "stopped");
    private static final int MAX_POLL_FAILURES = 20;

    private final String sessionId = UUID.randomUUID().toString();
    private final String kind;
    private final RuntimeTransport transport;
    private final WorkbenchRunSink sink;
    private final String targetId;
    private final JSONObject application;
    private final JSONObject runMetadata;
    private final String runId;
    private final String startedAt = Instant.now().toString();
    private final List<JSONObject> events = new ArrayList<>();
    private JSONObject state = new JSONObject();
    private String status;
    private String finishedAt = "";
    private String errorMessage = "";
    private JSONObject report;
    private int pollFailures;

    WorkbenchExecutionSession(String kind, RuntimeTransport transport, WorkbenchRunSink sink, String targetId,
            JSONObject snapshot, JSONObject runMetadata, JSONObject runRequest) {
        this.kind = kind;
        this.transport = transport;
        this.sink = sink;
        this.targetId = targetId;
        JSONObject app = snapshot == null ? null : snapshot.optJSONObject("application");
        this.application = app == null ? new JSONObject() : app;
        this.runMetadata = runMetadata == null ? new JSONObject() : new JSONObject(runMetadata.toString());
        JSONObject started = transport.startRun(targetId, runRequest.put("snapshot", snapshot));
        this.runId = started.getString("runId");
        this.status = started.optString("status", "running");
    }

    public String getSessionId() {
        return sessionId;
    }

    public synchronized JSONObject summaryJson() {
        return new JSONObject()
                .put("sessionId", sessionId)
                .put("kind", kind)
                .put("runId", runId)
                .put("status", status)
                .put("terminal", isTerminal())
                .put("targetId", targetId)
                .put("workspaceId", application.optString("workspaceId", ""))
                .put("applicationId", application.optString("applicationId", ""))
                .put("applicationName", application.optString("applicationName", ""))
                .put("startedAt", startedAt)
                .put("finishedAt", finishedAt)
                .put("eventCount", events.size())
                .put("errorMessage", errorMessage)
                .put("metadata", runMetadata);
    }

    public synchronized List<JSONObject> eventsAfter(int sequence) {
        List<JSONObject> result = new ArrayList<>();
        for (JSONObject event : events) {
            if (event.optInt("sequence", 0) > sequence) {
                result.add(new JSONObject(event.toString()));
            }
        }
        return result;
    }

    public synchronized boolean isTerminal() {
        return TERMINAL.contains(status);
    }

    /** The runtime's report once the run has ended; before that, the summary with its events. */
    public synchronized JSONObject reportJson() {
        JSONObject result = summaryJson();
        if (report != null) {
            for (String key : report.keySet()) {
                if (!"trace".equals(key) && !result.has(key)) {
                    result.put(key, report.get(key));
                }
            }
        }
        return result.put("events", new JSONArray(events));
    }

    /** The last state the runtime gave: pausedAt and variables among others. */
    synchronized JSONObject state() {
        return new JSONObject(state.toString());
    }

    String targetId() {
        return targetId;
    }

    /** Sends a command to the run and takes in the state the runtime answers with. */
    JSONObject command(JSONObject command) {
        JSONObject answer = transport.command(targetId, runId, command);
        poll();
        return answer;
    }

    /**
     * One round with the runtime; it records the run when the run has just ended, under the
     * session's lock, so a session seen as terminal is already in the run history.
     */
    synchronized void poll() {
        JSONObject finishedRun = null;
        if (isTerminal()) {
            return;
        }
        int last = events.isEmpty() ? 0 : events.get(events.size() - 1).optInt("sequence", 0);
        try {
            state = transport.runState(targetId, runId, last);
            JSONArray newEvents = state.optJSONArray("events");
            for (int i = 0; newEvents != null && i < newEvents.length(); i++) {
                if (newEvents.getJSONObject(i).optInt("sequence", 0) > last) {
                    events.add(newEvents.getJSONObject(i));
                }
            }
            state.remove("events");
            pollFailures = 0;
            String runtimeStatus = state.optString("status", status);
            if (TERMINAL.contains(runtimeStatus)) {
                report = transport.report(targetId, runId);
                errorMessage = state.optString("error", "");
                finishedRun = finish(runtimeStatus);
            } else {
                status = runtimeStatus;
            }
        } catch (RuntimeException e) {
            Logger.getLogger("WorkbenchExecutionSession").log(Level.WARNING, "Failure: {0}", FailureDiagnostics.describe(e));
            if (++pollFailures >= MAX_POLL_FAILURES) {
                errorMessage = e.getMessage();
                finishedRun = finish("failed");
            }
        }
        if (finishedRun != null && sink != null) {
            try {
                sink.recordRun(finishedRun);
            } catch (RuntimeException e) {
                Logger.getLogger("WorkbenchExecutionSession").log(Level.WARNING, "Failure: {0}", FailureDiagnostics.describe(e));
            }
        }
    }

    private JSONObject finish(String finalStatus) {
        status = finalStatus;
        finishedAt = Instant.now().toString();
        JSONObject run = summaryJson().put("runId", sessionId).put("runtimeRunId", runId);
        run.put("report", reportJson());
        JSONObject trace = report == null ? null : report.optJSONObject("trace");
        run.put("trace", trace == null ? new JSONObject().put("artifacts", new JSONArray()) : trace);
        return run;
    }
}
