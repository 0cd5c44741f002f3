/*
 * Serves the HTTP endpoints that list, save, delete and probe runtime targets. Listing combines
 * the default target id, the config file path and the target list from WorkbenchRuntimeTargets.
 * Saving and deleting go through the config store, and deleting is refused for the builtin target.
 * Probing resolves a target from the request body and checks its health in one of two ways:
 * through a short-lived transport built from auth data in the request, or through the shared
 * execution manager. Every failure is logged as a warning and answered with a JSON error envelope
 * that carries a stable error code.
 */
package soltenix.workbench.service;

import soltenix.interfaces.util.FailureDiagnostics;
import soltenix.workbench.transport.DirectHttpRuntimeTransport;
import soltenix.workbench.transport.RuntimeTransport;

import io.javalin.Javalin;
import io.javalin.http.Context;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

final class WorkbenchRuntimeTargetRoutes implements WorkbenchRouteGroup {
    private final WorkbenchConfigStore configStore;
    private final WorkbenchExecutionManager executionManager;
    private final WorkbenchRuntimeTargets runtimeTargets;

    WorkbenchRuntimeTargetRoutes(WorkbenchConfigStore configStore, WorkbenchExecutionManager executionManager,
            WorkbenchRuntimeTargets runtimeTargets) {
        this.configStore = configStore;
        this.executionManager = executionManager;
        this.runtimeTargets = runtimeTargets;
    }

    /**
     * Probe is a POST, so its path never competes with the DELETE pattern on /{targetId}.
     */
    @Override
    public void register(Javalin app) {
        app.get("/api/runtime-targets", this::handleRuntimeTargets);
        app.post("/api/runtime-targets", this::handleSaveRuntimeTarget);
        app.delete("/api/runtime-targets/{targetId}", this::handleDeleteRuntimeTarget);
        app.post("/api/runtime-targets/probe", this::handleRuntimeTargetProbe);
    }

    private void handleRuntimeTargets(Context ctx) {
        // A GET here is not purely a read: targetsForApi calls executionManager.health on the
        // builtin target, so each listing makes one live health check.
        WorkbenchHttpSupport.ok(ctx, new JSONObject()
                .put("defaultTargetId", this.runtimeTargets.defaultTargetId())
                .put("configPath", this.configStore.configPath().toString())
                .put("targets", this.runtimeTargets.targetsForApi(this.executionManager)));
    }

    private void handleSaveRuntimeTarget(Context ctx) {
        try {
            // The data returned by the upsert becomes the response data. Any exception, including
            // one from parsing the body, becomes a 400 response whose message includes the
            // exception text.
            WorkbenchHttpSupport.ok(ctx, configStore.upsertRuntimeTarget(WorkbenchHttpSupport.requestBody(ctx)));
        } catch (Exception e) {
            Logger.getLogger("WorkbenchRuntimeTargetRoutes").log(Level.WARNING, "Failure: {0}", FailureDiagnostics.describe(e));
            WorkbenchHttpSupport.fail(ctx, 400, "RUNTIME_TARGET_SAVE_FAILED",
                    "Failed to save runtime target: " + e.getMessage());
        }
    }

    private void handleDeleteRuntimeTarget(Context ctx) {
        String targetId = ctx.pathParam("targetId");
        // The builtin check runs before the store is touched. It also matches the alias "local" in
        // any case, so DELETE /api/runtime-targets/LOCAL is rejected with a 400.
        if (this.runtimeTargets.isBuiltin(targetId)) {
            WorkbenchHttpSupport.fail(ctx, 400, "RUNTIME_TARGET_BUILTIN",
                    "The local runtime target cannot be deleted.");
            return;
        }
        try {
            // A false return means no configured target has this id, which is reported as a 404
            // rather than as a failure.
            if (!configStore.deleteRuntimeTarget(targetId)) {
                WorkbenchHttpSupport.fail(ctx, 404, "RUNTIME_TARGET_NOT_FOUND",
                        "Runtime target is not configured.");
                return;
            }
            WorkbenchHttpSupport.ok(ctx, new JSONObject().put("targetId", targetId).put("deleted", true));
        } catch (Exception e) {
            Logger.getLogger("WorkbenchRuntimeTargetRoutes").log(Level.WARNING, "Failure: {0}", FailureDiagnostics.describe(e));
            WorkbenchHttpSupport.fail(ctx, 400, "RUNTIME_TARGET_DELETE_FAILED",
                    "Failed to delete runtime target: " + e.getMessage());
        }
    }

    private void handleRuntimeTargetProbe(Context ctx) {
        try {
            JSONObject request = WorkbenchHttpSupport.requestBody(ctx);
            String targetId = WorkbenchRuntimeRequestSupport.runtimeTargetFromRequest(request, this.runtimeTargets);
            JSONObject result;
            // When the request carries its own runtime auth, the shared transport is bypassed. A
            // one-off descriptor is built from the request instead.
            if (WorkbenchRuntimeRequestSupport.hasTransientRuntimeAuth(request)) {
                JSONObject descriptor = WorkbenchRuntimeRequestSupport.transientRuntimeTargetDescriptor(request, targetId);
                // The resolver ignores the id it is asked for and always returns this request's
                // descriptor. Try-with-resources closes the transport right after the single
                // health call.
                try (RuntimeTransport probeTransport = new DirectHttpRuntimeTransport(ignored -> descriptor)) {
                    result = probeTransport.health(targetId);
                }
            } else {
                // Without request auth, the probe uses the execution manager, and therefore the
                // server's shared transport and its configured descriptor lookup.
                result = this.executionManager.health(targetId);
            }
            // The resolved id is written onto the health result, so the caller sees which target
            // was actually probed.
            result.put("targetId", targetId);
            WorkbenchHttpSupport.ok(ctx, result);
        } catch (Exception e) {
            Logger.getLogger("WorkbenchRuntimeTargetRoutes").log(Level.WARNING, "Failure: {0}", FailureDiagnostics.describe(e));
            WorkbenchHttpSupport.fail(ctx, 400, "RUNTIME_TARGET_PROBE_FAILED",
                    "Failed to probe runtime target: " + e.getMessage());
        }
    }
}
