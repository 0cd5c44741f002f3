/*
 * Serves archived run history over GET routes: a filtered, paged listing, a single record, its
 * report, its trace, and raw trace artifact files, all read from the run store. A lookup that
 * returns null becomes a 404 with a route-specific code, and exceptions are logged and answered
 * 400. prune is separate from the routes: it reads the retention setting from the config store and
 * asks the run store to drop expired runs.
 */
package soltenix.workbench.service;

import soltenix.interfaces.util.FailureDiagnostics;

import io.javalin.Javalin;
import io.javalin.http.Context;

import java.io.ByteArrayInputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Archived run-history routes.
 */
final class WorkbenchRunHistoryRoutes implements WorkbenchRouteGroup {

    /**
     * Source of the run-history settings, read only by prune.
     */
    private final WorkbenchConfigStore configStore;
    /**
     * Backing store for every route and for pruning.
     */
    private final WorkbenchRunStore runStore;

    WorkbenchRunHistoryRoutes(WorkbenchConfigStore configStore,
                              WorkbenchRunStore runStore) {
        this.configStore = configStore;
        this.runStore = runStore;
    }

    @Override
    public void register(Javalin app) {
        app.get("/api/run-history", this::handleRunHistory);
        app.get("/api/run-history/{runId}", this::handleRunHistoryDetail);
        app.get("/api/run-history/{runId}/report", this::handleRunHistoryReport);
        app.get("/api/run-history/{runId}/trace", this::handleRunHistoryTrace);
        app.get("/api/run-history/{runId}/trace/artifacts/files/{fileName}",
                this::handleRunHistoryTraceArtifactFile);
    }

    /**
     * Retention defaults to 30 days when the config has no retentionDays; for example,
     * retentionDays 7 passes 7 to pruneExpired. Exceptions are printed and swallowed, so a failed
     * prune never reaches the caller.
     */
    void prune() {
        try {
            JSONObject config = configStore.runHistoryForApi();
            int retentionDays = config.optInt("retentionDays", 30);
            runStore.pruneExpired(retentionDays);
        } catch (Exception e) {
            System.out.println("Failed to prune run history: " + e.getMessage());
        }
    }

    /**
     * The five filter parameters are copied only when non-blank. limit and offset are always set,
     * with 50 and 0 passed to parseInt as their defaults.
     */
    private void handleRunHistory(Context ctx) {
        try {
            JSONObject query = new JSONObject();
            putQuery(query, ctx, "kind");
            putQuery(query, ctx, "status");
            putQuery(query, ctx, "applicationId");
            putQuery(query, ctx, "targetId");
            putQuery(query, ctx, "q");
            query.put("limit", WorkbenchHttpSupport.parseInt(ctx.queryParam("limit"), 50));
            query.put("offset", WorkbenchHttpSupport.parseInt(ctx.queryParam("offset"), 0));
            WorkbenchHttpSupport.ok(ctx, runStore.listRuns(query));
        } catch (Exception e) {
            Logger.getLogger("WorkbenchRunHistoryRoutes")
                    .log(Level.WARNING, "Failure: {0}", FailureDiagnostics.describe(e));
            WorkbenchHttpSupport.fail(ctx, 400, "RUN_HISTORY_LOAD_FAILED",
                    "Failed to load run history: " + e.getMessage());
        }
    }

    /**
     * Trimmed values are stored, so " failed " filters on failed. A blank parameter is left out
     * rather than filtering on an empty string.
     */
    private void putQuery(JSONObject query, Context ctx, String key) {
        String value = ctx.queryParam(key);
        if (value != null && !value.trim().isEmpty()) {
            query.put(key, value.trim());
        }
    }

    private void handleRunHistoryDetail(Context ctx) {
        try {
            JSONObject record = runStore.getRun(ctx.pathParam("runId"));
            if (record == null) {
                WorkbenchHttpSupport.fail(ctx, 404, "RUN_HISTORY_NOT_FOUND", "Run history record was not found.");
                return;
            }
            WorkbenchHttpSupport.ok(ctx, record);
        } catch (Exception e) {
            Logger.getLogger("WorkbenchRunHistoryRoutes")
                    .log(Level.WARNING, "Failure: {0}", FailureDiagnostics.describe(e));
            WorkbenchHttpSupport.fail(ctx, 400, "RUN_HISTORY_DETAIL_FAILED",
                    "Failed to load run history record: " + e.getMessage());
        }
    }

    private void handleRunHistoryReport(Context ctx) {
        try {
            JSONObject report = runStore.getReport(ctx.pathParam("runId"));
            if (report == null) {
                WorkbenchHttpSupport.fail(ctx, 404, "RUN_REPORT_NOT_FOUND", "Run report was not found.");
                return;
            }
            WorkbenchHttpSupport.ok(ctx, report);
        } catch (Exception e) {
            Logger.getLogger("WorkbenchRunHistoryRoutes")
                    .log(Level.WARNING, "Failure: {0}", FailureDiagnostics.describe(e));
            WorkbenchHttpSupport.fail(ctx, 400, "RUN_REPORT_LOAD_FAILED",
                    "Failed to load run report: " + e.getMessage());
        }
    }

    private void handleRunHistoryTrace(Context ctx) {
        try {
            JSONObject trace = runStore.getTrace(ctx.pathParam("runId"));
            if (trace == null) {
                WorkbenchHttpSupport.fail(ctx, 404, "RUN_TRACE_NOT_FOUND", "Run trace was not found.");
                return;
            }
            WorkbenchHttpSupport.ok(ctx, trace);
        } catch (Exception e) {
            Logger.getLogger("WorkbenchRunHistoryRoutes")
                    .log(Level.WARNING, "Failure: {0}", FailureDiagnostics.describe(e));
            WorkbenchHttpSupport.fail(ctx, 400, "RUN_TRACE_LOAD_FAILED",
                    "Failed to load run trace: " + e.getMessage());
        }
    }

    /**
     * Answers with the artifact bytes rather than JSON. The content type comes from the stored
     * file, the file name is offered for inline display, and the body is streamed from memory.
     */
    private void handleRunHistoryTraceArtifactFile(Context ctx) {
        try {
            TraceArtifactFile file = runStore.getTraceArtifactFile(ctx.pathParam("runId"), ctx.pathParam("fileName"));
            if (file == null) {
                WorkbenchHttpSupport.fail(ctx, 404, "RUN_TRACE_ARTIFACT_NOT_FOUND",
                        "Run trace artifact file was not found.");
                return;
            }
            // The bytes are read once, so the Content-Length header and the streamed body describe
            // the same array.
            byte[] bytes = file.getBytes();
            ctx.status(200)
                    .contentType(file.getContentType())
                    .header("Content-Disposition", "inline; filename=\"" + file.getFileName() + "\"")
                    .header("Content-Length", String.valueOf(bytes.length))
                    .result(new ByteArrayInputStream(bytes));
        } catch (Exception e) {
            Logger.getLogger("WorkbenchRunHistoryRoutes")
                    .log(Level.WARNING, "Failure: {0}", FailureDiagnostics.describe(e));
            WorkbenchHttpSupport.fail(ctx, 400, "RUN_TRACE_ARTIFACT_LOAD_FAILED",
                    "Failed to load run trace artifact: " + e.getMessage());
        }
    }
}
