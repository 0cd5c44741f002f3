/*
 * Serves the Workbench's shared endpoints: health, reading and updating settings, the operation
 * type catalog with per-type schemas, and the guard condition catalog. Catalog reads pass the
 * request locale to the catalog services and write JSON through WorkbenchHttpSupport. An unknown
 * operation type gives 404 OPERATION_TYPE_NOT_FOUND. Updating settings applies only the runHistory
 * section, runs the pruning callback, then answers with the same payload the GET builds.
 */
package soltenix.workbench.service;

import soltenix.interfaces.util.FailureDiagnostics;
import soltenix.workbench.core.GuardConditionCatalogService;
import soltenix.workbench.core.OperationTypeCatalogService;

import io.javalin.Javalin;
import io.javalin.http.Context;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/** Shared Workbench service/catalog APIs. */
final class WorkbenchCatalogRoutes implements WorkbenchRouteGroup {

    private final WorkbenchConfigStore configStore;
    private final WorkbenchRunStore runStore;
    private final OperationTypeCatalogService catalogService;
    private final GuardConditionCatalogService guardConditionCatalogService;
    private final Runnable pruneRunHistory;
    private final WorkbenchRuntimeLocation runtimeLocation;

    WorkbenchCatalogRoutes(WorkbenchConfigStore configStore,
                           WorkbenchRunStore runStore,
                           OperationTypeCatalogService catalogService,
                           GuardConditionCatalogService guardConditionCatalogService,
                           Runnable pruneRunHistory,
                           WorkbenchRuntimeLocation runtimeLocation) {
        this.configStore = configStore;
        this.runStore = runStore;
        this.catalogService = catalogService;
        this.guardConditionCatalogService = guardConditionCatalogService;
        this.pruneRunHistory = pruneRunHistory;
        this.runtimeLocation = runtimeLocation;
    }

    @Override
    public void register(Javalin app) {
        // Fixed JSON with no collaborator calls, so it answers even if the stores fail; the
        // resolved locale is echoed in Content-Language like every other route.
        app.get("/api/workbench/health", ctx -> {
            WorkbenchHttpSupport.locale(ctx);
            WorkbenchHttpSupport.ok(ctx, health());
        });

        app.get("/api/workbench/settings", this::handleWorkbenchSettings);
        app.put("/api/workbench/settings", this::handleUpdateWorkbenchSettings);

        app.get("/api/operation-types", this::handleOperationTypes);
        app.get("/api/operation-types/{operationType}/edit-schema",
                this::handleOperationTypeEditSchema);
        app.get("/api/operation-types/{operationType}", this::handleOperationType);
        app.get("/api/guard-condition-types", this::handleGuardConditionTypes);
    }

    private JSONObject health() {
        return new JSONObject()
                .put("status", "up")
                .put("service", "soltenix-workbench")
                .put("phase", "editable-designer");
    }

    private void handleOperationTypes(Context ctx) {
        WorkbenchHttpSupport.ok(ctx, catalogService.exportCatalog(WorkbenchHttpSupport.locale(ctx)));
    }

    private void handleGuardConditionTypes(Context ctx) {
        WorkbenchHttpSupport.ok(ctx,
                guardConditionCatalogService.exportCatalog(WorkbenchHttpSupport.locale(ctx)));
    }

    /**
     * Rebuilt on each request: the config store's settings object gets runStorage from the run
     * store and runtime location data for the optional targetId query parameter.
     */
    private void handleWorkbenchSettings(Context ctx) {
        JSONObject settings = configStore.workbenchSettingsForApi();
        settings.put("runStorage", runStore.storageInfo());
        runtimeLocation.addTo(settings, ctx.queryParam("targetId"));
        WorkbenchHttpSupport.ok(ctx, settings);
    }

    /**
     * A body without runHistory saves nothing but still returns the settings. Any exception, from
     * body parsing, saving, pruning or rebuilding the response, becomes 400
     * WORKBENCH_SETTINGS_SAVE_FAILED with its message appended.
     */
    private void handleUpdateWorkbenchSettings(Context ctx) {
        try {
            JSONObject body = WorkbenchHttpSupport.requestBody(ctx);
            JSONObject runHistory = body.optJSONObject("runHistory");
            if (runHistory != null) {
                configStore.updateRunHistory(runHistory);
                // Runs only when runHistory is present and only after updateRunHistory returns
                // without throwing.
                pruneRunHistory.run();
            }
            handleWorkbenchSettings(ctx);
        } catch (Exception e) {
            Logger.getLogger("WorkbenchCatalogRoutes").log(Level.WARNING, "Failure: {0}", FailureDiagnostics.describe(e));
            WorkbenchHttpSupport.fail(ctx, 400, "WORKBENCH_SETTINGS_SAVE_FAILED",
                    "Failed to save Workbench settings: " + e.getMessage());
        }
    }

    /**
     * Null from exportSchema means the type is unknown and gives 404. Otherwise the schema is
     * written as is.
     */
    private void handleOperationType(Context ctx) {
        JSONObject schema = catalogService.exportSchema(ctx.pathParam("operationType"),
                WorkbenchHttpSupport.locale(ctx));
        if (schema == null) {
            WorkbenchHttpSupport.fail(ctx, 404, "OPERATION_TYPE_NOT_FOUND", "OperationType not found.");
            return;
        }
        WorkbenchHttpSupport.ok(ctx, schema);
    }

    /**
     * Same handling as handleOperationType, but for the edit schema.
     */
    private void handleOperationTypeEditSchema(Context ctx) {
        JSONObject schema = catalogService.exportEditSchema(ctx.pathParam("operationType"),
                WorkbenchHttpSupport.locale(ctx));
        if (schema == null) {
            WorkbenchHttpSupport.fail(ctx, 404, "OPERATION_TYPE_NOT_FOUND", "OperationType not found.");
            return;
        }
        WorkbenchHttpSupport.ok(ctx, schema);
    }
}
