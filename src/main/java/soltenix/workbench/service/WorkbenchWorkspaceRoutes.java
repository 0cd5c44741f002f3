/*
 * Registers HTTP routes for UI language preferences, workspace create, update, default and delete,
 * and per-workspace application listing, creation and ZIP import. Single-application resource
 * routes are delegated to a nested route group built in the constructor. Each handler turns the
 * request into one call on the config store or workspace service and writes the result through
 * WorkbenchHttpSupport.ok. Failures are logged and mapped to an error code, with status 400 for
 * most of them. Language preferences are served only to loopback connections.
 */
package soltenix.workbench.service;

import soltenix.interfaces.util.FailureDiagnostics;
import soltenix.workbench.core.UiLanguagePreferences;

import io.javalin.Javalin;
import io.javalin.http.Context;
import io.javalin.http.UploadedFile;

import java.io.InputStream;
import java.net.InetAddress;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/** Routes language preferences, workspace lifecycle, and workspace-scoped application discovery/creation. */
final class WorkbenchWorkspaceRoutes implements WorkbenchRouteGroup {

    private final WorkbenchConfigStore configStore;
    private final WorkbenchWorkspaceService workspaceService;
    /**
     * Serves the routes under one application's path. It is typed Void because its context
     * extractor always yields null.
     */
    private final WorkbenchApplicationResourceRoutes<Void> applicationRoutes;
    private final WorkbenchRuntimeLocation runtimeLocation;

    WorkbenchWorkspaceRoutes(WorkbenchConfigStore configStore,
            WorkbenchWorkspaceService workspaceService,
            WorkbenchApplicationSupport applicationSupport,
            WorkbenchRuntimeLocation runtimeLocation) {
        this.configStore = configStore;
        this.workspaceService = workspaceService;
        this.runtimeLocation = runtimeLocation;
        // Combines a file-system-backed application service with a response writer that maps its
        // results onto this class's HTTP helpers.
        this.applicationRoutes = new WorkbenchApplicationResourceRoutes<>(
                "/api/workspaces/{workspaceId}/applications/{applicationId}",
                new WorkbenchApplicationService<>(new FileSystemApplicationStore(applicationSupport)),
                ctx -> null,
                new WorkbenchApplicationResourceRoutes.ResponseWriter() {
                    @Override
                    public void success(Context ctx, Object payload) {
                        WorkbenchHttpSupport.ok(ctx, payload);
                    }

                    @Override
                    public void failure(Context ctx, int status, String code,
                            String message, Exception error) {
                        // A failure without an exception keeps its own status and code. Any
                        // failure that carries an exception is reported as 404
                        // APPLICATION_NOT_FOUND with the message appended, whatever status was
                        // passed.
                        if (error == null) {
                            WorkbenchHttpSupport.fail(ctx, status, code, message);
                            return;
                        }
                        WorkbenchHttpSupport.fail(ctx, 404, "APPLICATION_NOT_FOUND",
                                "Application was not found: " + message);
                    }
                });
    }

    @Override
    public void register(Javalin app) {
        // GET reads the preferences; PUT and POST both update, and only POST passes true as the
        // second argument to update.
        app.get("/api/ui/language", ctx -> handleLanguage(ctx, "GET"));
        app.put("/api/ui/language", ctx -> handleLanguage(ctx, "PUT"));
        app.post("/api/ui/language", ctx -> handleLanguage(ctx, "POST"));
        app.get("/api/workspaces", this::handleWorkspaces);
        app.post("/api/workspaces", this::handleSaveWorkspace);
        app.put("/api/workspaces/{workspaceId}", this::handleSaveWorkspace);
        app.post("/api/workspaces/{workspaceId}/default", this::handleSetDefaultWorkspace);
        app.delete("/api/workspaces/{workspaceId}", this::handleDeleteWorkspace);
        app.get("/api/workspaces/{workspaceId}/applications", this::handleWorkspaceApplications);
        app.post("/api/workspaces/{workspaceId}/applications", this::handleCreateWorkspaceApplication);
        app.post("/api/workspaces/{workspaceId}/applications/import",
                this::handleImportWorkspaceApplication);
        // The nested group adds its own routes under the per-application path.
        applicationRoutes.register(app);
    }

    private void handleLanguage(Context ctx, String method) throws Exception {
        String origin = ctx.header("Origin");
        if (!InetAddress.getByName(ctx.req().getRemoteAddr()).isLoopbackAddress()
                || origin != null
                && !origin.matches("^http://(127\\.0\\.0\\.1|localhost|\\[::1\\])(:[0-9]+)?$")) {
            WorkbenchHttpSupport.fail(ctx, 403, "LOCAL_PREFERENCE_REQUIRED",
                    "Local language preferences require a loopback connection");
            return;
        }
        try {
            JSONObject payload = "GET".equals(method)
                    ? UiLanguagePreferences.read()
                    : UiLanguagePreferences.update(WorkbenchHttpSupport.requestBody(ctx), "POST".equals(method));
            WorkbenchHttpSupport.ok(ctx, payload);
        } catch (IllegalArgumentException error) {
            Logger.getLogger("WorkbenchWorkspaceRoutes")
                    .log(Level.WARNING, "Failure: {0}", FailureDiagnostics.describe(error));
            WorkbenchHttpSupport.fail(ctx, 400, "INVALID_LANGUAGE_PREFERENCE", error.getMessage());
        }
    }

    private void handleWorkspaces(Context ctx) {
        try {
            JSONObject payload = workspaceService.listWorkspaces(WorkbenchHttpSupport.locale(ctx));
            // targetId is optional and is null when the query parameter is absent.
            runtimeLocation.addTo(payload, ctx.queryParam("targetId"));
            WorkbenchHttpSupport.ok(ctx, payload);
        } catch (Exception e) {
            Logger.getLogger("WorkbenchWorkspaceRoutes")
                    .log(Level.WARNING, "Failure: {0}", FailureDiagnostics.describe(e));
            WorkbenchHttpSupport.fail(ctx, 400, "WORKSPACES_LOAD_FAILED", "Failed to load workspaces: " + e.getMessage());
        }
    }

    private void handleSaveWorkspace(Context ctx) {
        try {
            JSONObject request = WorkbenchHttpSupport.requestBody(ctx);
            // The POST route has no workspaceId path parameter, so it uses an empty id and relies
            // on the body.
            String pathWorkspaceId = ctx.pathParamMap().containsKey("workspaceId")
                    ? ctx.pathParam("workspaceId")
                    : "";
            // The path id only fills a missing or blank body id. PUT /api/workspaces/ws1 with {}
            // saves "ws1", but with {"workspaceId":"ws2"} the body value "ws2" is kept.
            if (!pathWorkspaceId.trim().isEmpty() && request.optString("workspaceId", "").trim().isEmpty()) {
                request.put("workspaceId", pathWorkspaceId.trim());
            }
            WorkbenchHttpSupport.ok(ctx, configStore.upsertWorkspace(request));
        } catch (Exception e) {
            Logger.getLogger("WorkbenchWorkspaceRoutes")
                    .log(Level.WARNING, "Failure: {0}", FailureDiagnostics.describe(e));
            WorkbenchHttpSupport.fail(ctx, 400, "WORKSPACE_SAVE_FAILED", "Failed to save workspace: " + e.getMessage());
        }
    }

    private void handleSetDefaultWorkspace(Context ctx) {
        try {
            WorkbenchHttpSupport.ok(ctx, configStore.setDefaultWorkspace(ctx.pathParam("workspaceId")));
        } catch (Exception e) {
            Logger.getLogger("WorkbenchWorkspaceRoutes")
                    .log(Level.WARNING, "Failure: {0}", FailureDiagnostics.describe(e));
            WorkbenchHttpSupport.fail(ctx, 400, "WORKSPACE_DEFAULT_FAILED", "Failed to set default workspace: " + e.getMessage());
        }
    }

    private void handleDeleteWorkspace(Context ctx) {
        String workspaceId = ctx.pathParam("workspaceId");
        try {
            // A false result means no such workspace and gives 404; a thrown exception gives 400
            // instead.
            if (!configStore.deleteWorkspace(workspaceId)) {
                WorkbenchHttpSupport.fail(ctx, 404, "WORKSPACE_NOT_FOUND", "Workspace is not configured.");
                return;
            }
            WorkbenchHttpSupport.ok(ctx, new JSONObject().put("workspaceId", workspaceId).put("deleted", true));
        } catch (Exception e) {
            Logger.getLogger("WorkbenchWorkspaceRoutes")
                    .log(Level.WARNING, "Failure: {0}", FailureDiagnostics.describe(e));
            WorkbenchHttpSupport.fail(ctx, 400, "WORKSPACE_DELETE_FAILED", "Failed to delete workspace: " + e.getMessage());
        }
    }

    private void handleWorkspaceApplications(Context ctx) {
        try {
            WorkbenchHttpSupport.ok(ctx, workspaceService.listApplications(ctx.pathParam("workspaceId"),
                    WorkbenchHttpSupport.locale(ctx)));
        } catch (Exception e) {
            Logger.getLogger("WorkbenchWorkspaceRoutes")
                    .log(Level.WARNING, "Failure: {0}", FailureDiagnostics.describe(e));
            WorkbenchHttpSupport.fail(ctx, 400, "WORKSPACE_APPLICATIONS_FAILED",
                    "Failed to load workspace applications: " + e.getMessage());
        }
    }

    private void handleCreateWorkspaceApplication(Context ctx) {
        try {
            WorkbenchHttpSupport.ok(ctx, workspaceService.createApplication(
                    ctx.pathParam("workspaceId"), WorkbenchHttpSupport.requestBody(ctx),
                    WorkbenchHttpSupport.locale(ctx)));
        } catch (Exception e) {
            Logger.getLogger("WorkbenchWorkspaceRoutes")
                    .log(Level.WARNING, "Failure: {0}", FailureDiagnostics.describe(e));
            WorkbenchHttpSupport.fail(ctx, 400, "WORKSPACE_APPLICATION_CREATE_FAILED",
                    "Failed to create application: " + e.getMessage());
        }
    }

    private void handleImportWorkspaceApplication(Context ctx) {
        // The archive must arrive as the multipart field "file"; without it the request fails with
        // 400 before the service is called.
        UploadedFile uploaded = ctx.uploadedFile("file");
        if (uploaded == null) {
            WorkbenchHttpSupport.fail(ctx, 400, "APPLICATION_ARCHIVE_REQUIRED",
                    "Application ZIP file is required.");
            return;
        }
        // try-with-resources closes the upload stream once the import returns or throws.
        try (InputStream archive = uploaded.content()) {
            WorkbenchHttpSupport.ok(ctx, workspaceService.importApplication(ctx.pathParam("workspaceId"),
                    archive, WorkbenchHttpSupport.locale(ctx)));
        } catch (ApplicationAlreadyExistsException e) {
            Logger.getLogger("WorkbenchWorkspaceRoutes")
                    .log(Level.WARNING, "Failure: {0}", FailureDiagnostics.describe(e));
            WorkbenchHttpSupport.fail(ctx, 409, "APPLICATION_ALREADY_EXISTS", e.getMessage());
        } catch (ApplicationImportException e) {
            Logger.getLogger("WorkbenchWorkspaceRoutes")
                    .log(Level.WARNING, "Failure: {0}", FailureDiagnostics.describe(e));
            WorkbenchHttpSupport.fail(ctx, 400, e.code(), e.getMessage());
        } catch (Exception e) {
            Logger.getLogger("WorkbenchWorkspaceRoutes")
                    .log(Level.WARNING, "Failure: {0}", FailureDiagnostics.describe(e));
            WorkbenchHttpSupport.fail(ctx, 400, "APPLICATION_IMPORT_FAILED",
                    "Failed to import application: " + e.getMessage());
        }
    }
}
