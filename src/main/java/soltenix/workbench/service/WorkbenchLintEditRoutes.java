/*
 * Binds HTTP routes for linting application or template paths and for driving template edit
 * sessions. Each handler turns its request into calls on the lint service or an edit session and
 * sends the result through WorkbenchHttpSupport. The lint handlers read a JSON body and take a
 * path from it. Their LintOptions may depend on a live runtime health probe when the body names a
 * target. A session is created by the start route, and every later session route except discard
 * looks it up through editOrFail by the sessionId path segment. Handlers with a try block log
 * exceptions at WARNING and answer 400 with a route-specific code, and an unknown session gets
 * 404.
 */
package soltenix.workbench.service;

import soltenix.interfaces.util.FailureDiagnostics;
import soltenix.operation.catalog.OperationCapabilityProfile;
import soltenix.workbench.core.edit.TemplateEditSession;
import soltenix.workbench.core.lint.LintOptions;
import soltenix.workbench.core.lint.TemplateLintService;

import io.javalin.Javalin;
import io.javalin.http.Context;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Lint and edit-session routes.
 */
final class WorkbenchLintEditRoutes implements WorkbenchRouteGroup {

    /**
     * Produces the application and template lint reports that are returned as JSON.
     */
    private final TemplateLintService lintService;
    /**
     * Holds edit sessions by id: start creates them, and get and discard look them up.
     */
    private final WorkbenchEditManager editManager;
    /**
     * Maps a lint body or a workspace/application scope object to an application root path.
     */
    private final WorkbenchApplicationSupport applicationSupport;
    /**
     * Supplies the runtime health JSON that serves as the capability probe when a lint request
     * names a target.
     */
    private final WorkbenchExecutionManager executionManager;
    /**
     * Turns the requested target id into the id that the health probe is run against.
     */
    private final WorkbenchRuntimeTargets runtimeTargets;

    WorkbenchLintEditRoutes(TemplateLintService lintService,
                            WorkbenchEditManager editManager,
                            WorkbenchApplicationSupport applicationSupport,
                            WorkbenchExecutionManager executionManager,
                            WorkbenchRuntimeTargets runtimeTargets) {
        this.lintService = lintService;
        this.editManager = editManager;
        this.applicationSupport = applicationSupport;
        this.executionManager = executionManager;
        this.runtimeTargets = runtimeTargets;
    }

    @Override
    public void register(Javalin app) {
        app.post("/api/lint/application", this::handleLintApplication);
        app.post("/api/lint/template", this::handleLintTemplate);
        app.post("/api/workspaces/{workspaceId}/applications/{applicationId}/edit-sessions", this::handleStartEditSession);
        app.get("/api/edit/sessions/{sessionId}", this::handleEditSession);
        app.get("/api/edit/sessions/{sessionId}/snapshot", this::handleEditSnapshot);
        app.post("/api/edit/sessions/{sessionId}/patches", this::handleEditPatch);
        app.post("/api/edit/sessions/{sessionId}/undo", this::handleEditUndo);
        app.post("/api/edit/sessions/{sessionId}/validate", this::handleEditValidate);
        app.get("/api/edit/sessions/{sessionId}/changes", this::handleEditChanges);
        app.post("/api/edit/sessions/{sessionId}/save-plan", this::handleEditSavePlan);
        app.post("/api/edit/sessions/{sessionId}/save", this::handleEditSave);
        app.post("/api/edit/sessions/{sessionId}/discard", this::handleEditDiscard);
    }

    /**
     * Lints a whole application. An explicit path in the body wins; otherwise the path is resolved
     * from the rest of the body. Only when both are empty does the route answer 400
     * LINT_PATH_MISSING.
     */
    private void handleLintApplication(Context ctx) {
        try {
            JSONObject body = WorkbenchHttpSupport.requestBody(ctx);
            // The empty default plus trim makes a missing path and a whitespace-only path both
            // count as empty.
            String rawPath = body.optString("path", "").trim();
            if (rawPath.isEmpty()) {
                // A null resolved path is turned into an empty string, so the check below rejects
                // it instead of Paths.get receiving null.
                Path path = applicationSupport.resolveApplicationPath(body);
                rawPath = path == null ? "" : path.toString();
            }
            if (rawPath.isEmpty()) {
                WorkbenchHttpSupport.fail(ctx, 400, "LINT_PATH_MISSING", "Application path is required.");
                return;
            }
            // Building the options throws when a named target's health probe fails, and the catch
            // below reports that as APPLICATION_LINT_FAILED.
            LintOptions options = lintOptions(body);
            WorkbenchHttpSupport.ok(ctx, lintService.lintApplicationReport(Paths.get(rawPath), options).toJson());
        } catch (Exception e) {
            Logger.getLogger("WorkbenchLintEditRoutes")
                    .log(Level.WARNING, "Failure: {0}", FailureDiagnostics.describe(e));
            WorkbenchHttpSupport.fail(ctx, 400, "APPLICATION_LINT_FAILED",
                    "Failed to lint application: " + e.getMessage());
        }
    }

    /**
     * Follows the same flow as application linting but has no fallback, so the body must carry a
     * non-blank path.
     */
    private void handleLintTemplate(Context ctx) {
        try {
            JSONObject body = WorkbenchHttpSupport.requestBody(ctx);
            String rawPath = body.optString("path", "").trim();
            if (rawPath.isEmpty()) {
                WorkbenchHttpSupport.fail(ctx, 400, "LINT_PATH_MISSING", "Template path is required.");
                return;
            }
            LintOptions options = lintOptions(body);
            WorkbenchHttpSupport.ok(ctx, lintService.lintTemplateReport(Paths.get(rawPath), options).toJson());
        } catch (Exception e) {
            Logger.getLogger("WorkbenchLintEditRoutes")
                    .log(Level.WARNING, "Failure: {0}", FailureDiagnostics.describe(e));
            WorkbenchHttpSupport.fail(ctx, 400, "TEMPLATE_LINT_FAILED",
                    "Failed to lint template: " + e.getMessage());
        }
    }

    /**
     * Derives lint options from the body, with the platform defaulting to all. Without a targetId
     * only the platform is set. With one, the runtime is probed and its capability profile is
     * attached. For example, platform all and a target whose profile reports platform P yield
     * platform P plus the profile, while an explicit platform is kept as given.
     */
    private LintOptions lintOptions(JSONObject body) {
        String requestedPlatform = body.optString("platform", "all");
        String requestedTarget = body.optString("targetId", "").trim();
        if (requestedTarget.isEmpty()) {
            return LintOptions.builder().platform(requestedPlatform).build();
        }
        String targetId = runtimeTargets.resolve(requestedTarget);
        JSONObject health = executionManager.health(targetId);
        // A health result without success true aborts the request; the message falls back to the
        // target id when the probe gives no errorMessage.
        if (!health.optBoolean("success", false)) {
            throw new IllegalArgumentException("Runtime capability probe failed: "
                    + health.optString("errorMessage", targetId));
        }
        OperationCapabilityProfile profile = OperationCapabilityProfile.fromJson(health);
        // The comparison ignores case, so ALL also adopts the runtime's reported platform.
        String platform = "all".equalsIgnoreCase(requestedPlatform) ? profile.getPlatform() : requestedPlatform;
        return LintOptions.builder()
                .platform(platform)
                .capabilityProfile(profile)
                .build();
    }

    /**
     * The two path parameters are packed into a JSON object because resolveApplicationPath takes
     * one. The resolved root and the request locale are then handed to the edit manager to open
     * the session.
     */
    private void handleStartEditSession(Context ctx) {
        try {
            JSONObject scope = new JSONObject()
                    .put("workspaceId", ctx.pathParam("workspaceId"))
                    .put("applicationId", ctx.pathParam("applicationId"));
            Path root = applicationSupport.resolveApplicationPath(scope);
            TemplateEditSession session = editManager.start(root, WorkbenchHttpSupport.locale(ctx));
            WorkbenchHttpSupport.ok(ctx, session.summaryJson());
        } catch (Exception e) {
            Logger.getLogger("WorkbenchLintEditRoutes")
                    .log(Level.WARNING, "Failure: {0}", FailureDiagnostics.describe(e));
            WorkbenchHttpSupport.fail(ctx, 400, "EDIT_SESSION_START_FAILED",
                    "Failed to start edit session: " + e.getMessage());
        }
    }

    /**
     * Returns the session summary; there is no try block here, so an exception from summaryJson is
     * not caught by this handler.
     */
    private void handleEditSession(Context ctx) {
        TemplateEditSession session = editOrFail(ctx);
        if (session == null) {
            return;
        }
        WorkbenchHttpSupport.ok(ctx, session.summaryJson());
    }

    private void handleEditSnapshot(Context ctx) {
        TemplateEditSession session = editOrFail(ctx);
        if (session == null) {
            return;
        }
        try {
            WorkbenchHttpSupport.ok(ctx, session.workingSnapshotJson());
        } catch (Exception e) {
            Logger.getLogger("WorkbenchLintEditRoutes")
                    .log(Level.WARNING, "Failure: {0}", FailureDiagnostics.describe(e));
            WorkbenchHttpSupport.fail(ctx, 400, "EDIT_SNAPSHOT_FAILED",
                    "Failed to build edit working snapshot: " + e.getMessage());
        }
    }

    /**
     * The raw request body is parsed directly as the patch object, so a malformed body throws
     * inside the try and becomes EDIT_PATCH_FAILED.
     */
    private void handleEditPatch(Context ctx) {
        TemplateEditSession session = editOrFail(ctx);
        if (session == null) {
            return;
        }
        try {
            WorkbenchHttpSupport.ok(ctx, session.applyPatch(new JSONObject(ctx.body())));
        } catch (Exception e) {
            Logger.getLogger("WorkbenchLintEditRoutes")
                    .log(Level.WARNING, "Failure: {0}", FailureDiagnostics.describe(e));
            WorkbenchHttpSupport.fail(ctx, 400, "EDIT_PATCH_FAILED",
                    "Failed to apply edit patch: " + e.getMessage());
        }
    }

    /**
     * Reverts the session's most recent patch and returns whatever undoLastPatch reports.
     */
    private void handleEditUndo(Context ctx) {
        TemplateEditSession session = editOrFail(ctx);
        if (session == null) {
            return;
        }
        try {
            WorkbenchHttpSupport.ok(ctx, session.undoLastPatch());
        } catch (Exception e) {
            Logger.getLogger("WorkbenchLintEditRoutes")
                    .log(Level.WARNING, "Failure: {0}", FailureDiagnostics.describe(e));
            WorkbenchHttpSupport.fail(ctx, 400, "EDIT_UNDO_FAILED",
                    "Failed to undo edit patch: " + e.getMessage());
        }
    }

    private void handleEditValidate(Context ctx) {
        TemplateEditSession session = editOrFail(ctx);
        if (session == null) {
            return;
        }
        try {
            WorkbenchHttpSupport.ok(ctx, session.validate());
        } catch (Exception e) {
            Logger.getLogger("WorkbenchLintEditRoutes")
                    .log(Level.WARNING, "Failure: {0}", FailureDiagnostics.describe(e));
            WorkbenchHttpSupport.fail(ctx, 400, "EDIT_VALIDATE_FAILED",
                    "Failed to validate edit session: " + e.getMessage());
        }
    }

    private void handleEditChanges(Context ctx) {
        TemplateEditSession session = editOrFail(ctx);
        if (session == null) {
            return;
        }
        try {
            WorkbenchHttpSupport.ok(ctx, session.changesJson());
        } catch (Exception e) {
            Logger.getLogger("WorkbenchLintEditRoutes")
                    .log(Level.WARNING, "Failure: {0}", FailureDiagnostics.describe(e));
            WorkbenchHttpSupport.fail(ctx, 400, "EDIT_CHANGES_FAILED",
                    "Failed to load edit changes: " + e.getMessage());
        }
    }

    /**
     * Only builds the save plan from the session; nothing is saved on this route.
     */
    private void handleEditSavePlan(Context ctx) {
        TemplateEditSession session = editOrFail(ctx);
        if (session == null) {
            return;
        }
        try {
            WorkbenchHttpSupport.ok(ctx, session.savePlanJson());
        } catch (Exception e) {
            Logger.getLogger("WorkbenchLintEditRoutes")
                    .log(Level.WARNING, "Failure: {0}", FailureDiagnostics.describe(e));
            WorkbenchHttpSupport.fail(ctx, 400, "EDIT_SAVE_PLAN_FAILED",
                    "Failed to build edit save plan: " + e.getMessage());
        }
    }

    private void handleEditSave(Context ctx) {
        TemplateEditSession session = editOrFail(ctx);
        if (session == null) {
            return;
        }
        try {
            WorkbenchHttpSupport.ok(ctx, session.save());
        } catch (Exception e) {
            Logger.getLogger("WorkbenchLintEditRoutes")
                    .log(Level.WARNING, "Failure: {0}", FailureDiagnostics.describe(e));
            WorkbenchHttpSupport.fail(ctx, 400, "EDIT_SAVE_FAILED",
                    "Failed to save edit session: " + e.getMessage());
        }
    }

    /**
     * Discard bypasses editOrFail and asks the edit manager directly. A null result is treated as
     * an unknown session and answered 404 with the same code the other session routes use.
     */
    private void handleEditDiscard(Context ctx) {
        String sessionId = ctx.pathParam("sessionId");
        JSONObject discarded = editManager.discard(sessionId);
        if (discarded == null) {
            WorkbenchHttpSupport.fail(ctx, 404, "EDIT_SESSION_NOT_FOUND", "Edit session is not loaded.");
            return;
        }
        WorkbenchHttpSupport.ok(ctx, discarded);
    }

    /**
     * Shared lookup for the session routes. On a miss it has already sent the 404, so callers must
     * return at once on null instead of writing a second response.
     */
    private TemplateEditSession editOrFail(Context ctx) {
        TemplateEditSession session = editManager.get(ctx.pathParam("sessionId"));
        if (session == null) {
            WorkbenchHttpSupport.fail(ctx, 404, "EDIT_SESSION_NOT_FOUND", "Edit session is not loaded.");
            return null;
        }
        return session;
    }
}
