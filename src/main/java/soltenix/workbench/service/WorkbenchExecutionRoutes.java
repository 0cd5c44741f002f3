/*
 * Exposes HTTP endpoints for plain runs of an application: starting a run, reading its summary,
 * stopping it, polling events, streaming them as server-sent events, and downloading a report.
 * Every per-session route resolves the run through executionOrFail, which writes a 404 envelope
 * and returns null for an unknown id. The start handler loads the application snapshot and passes
 * the runtime target, variables and trace policy from the body to the execution manager, which
 * owns the sessions. Event polling and streaming share one cursor scheme, in which the after
 * parameter marks the last sequence the client has seen.
 */
package soltenix.workbench.service;

import static soltenix.workbench.service.WorkbenchHttpSupport.fail;
import static soltenix.workbench.service.WorkbenchHttpSupport.locale;
import static soltenix.workbench.service.WorkbenchHttpSupport.ok;
import static soltenix.workbench.service.WorkbenchHttpSupport.parseInt;
import static soltenix.workbench.service.WorkbenchRuntimeRequestSupport.runtimeTargetFromRequest;

import soltenix.interfaces.util.FailureDiagnostics;

import io.javalin.Javalin;
import io.javalin.http.Context;

import java.io.PrintWriter;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

final class WorkbenchExecutionRoutes implements WorkbenchRouteGroup {
    private final WorkbenchExecutionManager executionManager;
    private final WorkbenchApplicationSupport applicationSupport;
    private final WorkbenchRuntimeTargets runtimeTargets;

    WorkbenchExecutionRoutes(WorkbenchExecutionManager executionManager,
                             WorkbenchApplicationSupport applicationSupport,
                             WorkbenchRuntimeTargets runtimeTargets) {
        this.executionManager = executionManager;
        this.applicationSupport = applicationSupport;
        this.runtimeTargets = runtimeTargets;
    }

    @Override
    public void register(Javalin app) {
        app.post("/api/workspaces/{workspaceId}/applications/{applicationId}/executions", this::handleRunExecution);
        app.get("/api/executions/{sessionId}", this::handleExecutionSummary);
        app.post("/api/executions/{sessionId}/stop", this::handleStopExecution);
        app.get("/api/executions/{sessionId}/events", this::handleExecutionEvents);
        app.get("/api/executions/{sessionId}/events/stream", this::handleExecutionEventStream);
        app.get("/api/executions/{sessionId}/report", this::handleExecutionReport);
    }

    private void handleRunExecution(Context ctx) {
        try {
            JSONObject snapshot = applicationSupport.loadFromPath(ctx, locale(ctx));
            JSONObject request = new JSONObject(ctx.body());
            // The fourth argument is passed as null, so this route starts a run without that
            // input; an empty or malformed body fails JSON parsing and yields 400.
            WorkbenchExecutionSession execution = executionManager.start(snapshot,
                    runtimeTargetFromRequest(request, runtimeTargets),
                    request.optJSONObject("variables"),
                    null,
                    request.optString("tracePolicy", ""));
            ok(ctx, execution.summaryJson());
        } catch (Exception e) {
            Logger.getLogger("WorkbenchExecutionRoutes").log(Level.WARNING, "Failure: {0}", FailureDiagnostics.describe(e));
            fail(ctx, 400, "EXECUTION_START_FAILED", "Failed to start execution: " + e.getMessage());
        }
    }

    private void handleExecutionSummary(Context ctx) {
        WorkbenchExecutionSession execution = executionOrFail(ctx);
        if (execution != null) {
            ok(ctx, execution.summaryJson());
        }
    }

    private void handleStopExecution(Context ctx) {
        WorkbenchExecutionSession execution = executionOrFail(ctx);
        if (execution != null) {
            ok(ctx, executionManager.stop(execution.getSessionId()));
        }
    }

    private void handleExecutionEvents(Context ctx) {
        WorkbenchExecutionSession execution = executionOrFail(ctx);
        if (execution == null) {
            return;
        }
        // A missing or non-numeric after defaults to 0; the response is the summary with an events
        // array added.
        int after = parseInt(ctx.queryParam("after"), 0);
        JSONArray events = new JSONArray();
        for (JSONObject event : execution.eventsAfter(after)) {
            events.put(event);
        }
        JSONObject result = execution.summaryJson();
        result.put("events", events);
        ok(ctx, result);
    }

    private void handleExecutionEventStream(Context ctx) {
        WorkbenchExecutionSession execution = executionOrFail(ctx);
        if (execution == null) {
            return;
        }
        // Headers are set on the servlet response directly because this handler writes the stream
        // itself rather than through the JSON envelope.
        ctx.res().setStatus(200);
        ctx.res().setContentType("text/event-stream; charset=utf-8");
        ctx.res().setHeader("Cache-Control", "no-cache");
        ctx.res().setHeader("Connection", "keep-alive");
        int lastSequence = parseInt(ctx.queryParam("after"), 0);
        try {
            PrintWriter writer = ctx.res().getWriter();
            while (true) {
                List<JSONObject> events = execution.eventsAfter(lastSequence);
                for (JSONObject event : events) {
                    // The cursor advances to the largest sequence sent, for example from 0 to 5
                    // after events 4 and 5, so the next poll asks only for newer events.
                    lastSequence = Math.max(lastSequence, event.optInt("sequence", lastSequence));
                    writer.write("event: execution-event\n");
                    writer.write("data: " + event.toString() + "\n\n");
                }
                if (events.isEmpty()) {
                    // An SSE comment, which clients ignore, so that a closed client is noticed
                    // while no events come.
                    writer.write(":\n\n");
                }
                writer.flush();
                // A closed client shows only as the writer's error flag, and ends the stream.
                if (writer.checkError()) {
                    break;
                }
                // Breaking only on a terminal run with an empty poll ensures events produced right
                // before termination are flushed before the stream closes.
                if (execution.isTerminal() && events.isEmpty()) {
                    break;
                }
                // The stream holds the request thread and polls every 500 ms until the run ends.
                Thread.sleep(500L);
            }
        } catch (Exception e) {
            // Errors after streaming starts are only logged, since the response is already an
            // event stream.
            Logger.getLogger("WorkbenchExecutionRoutes").log(Level.WARNING, "Failure: {0}", FailureDiagnostics.describe(e));
        }
    }

    private void handleExecutionReport(Context ctx) {
        WorkbenchExecutionSession execution = executionOrFail(ctx);
        if (execution != null) {
            // The report bypasses the ok envelope and is served as a pretty-printed JSON
            // attachment named with the session id.
            ctx.contentType("application/json; charset=utf-8")
                    .header("Content-Disposition", "attachment; filename=\"soltenix-run-report-" + execution.getSessionId() + ".json\"")
                    .result(execution.reportJson().toString(2));
        }
    }

    /**
     * Handlers must return when this yields null, because the 404 response has already been
     * written.
     */
    private WorkbenchExecutionSession executionOrFail(Context ctx) {
        WorkbenchExecutionSession execution = executionManager.get(ctx.pathParam("sessionId"));
        if (execution == null) {
            fail(ctx, 404, "EXECUTION_SESSION_NOT_FOUND", "Execution session is not loaded.");
            return null;
        }
        return execution;
    }
}
