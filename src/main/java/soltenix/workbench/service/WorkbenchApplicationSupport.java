/*
 * Builds application snapshots for Workbench routes. It resolves the application directory through
 * the workspace service, analyzes it for a locale, and copies the workspace's API record into the
 * snapshot's application object. Ids come from path parameters or from a JSON request body, where
 * top-level fields are combined with an optional applicationRef object. resolveApplicationPath
 * yields only the directory, without analysis. The constructor stores its collaborators without
 * null checks.
 */
package soltenix.workbench.service;

import soltenix.workbench.core.WorkbenchApplicationAnalyzer;

import io.javalin.http.Context;

import java.nio.file.Path;

import org.json.JSONObject;

/** API helpers shared by Workbench HTTP routes. */
final class WorkbenchApplicationSupport {

    private final WorkbenchConfigStore configStore;
    private final WorkbenchWorkspaceService workspaceService;
    private final WorkbenchApplicationAnalyzer analyzer;

    WorkbenchApplicationSupport(WorkbenchConfigStore configStore,
                                WorkbenchWorkspaceService workspaceService,
                                WorkbenchApplicationAnalyzer analyzer) {
        this.configStore = configStore;
        this.workspaceService = workspaceService;
        this.analyzer = analyzer;
    }

    JSONObject load(String workspaceId, String applicationId, String localeTag) {
        Path applicationPath = workspaceService.resolveApplicationPath(workspaceId, applicationId);
        JSONObject snapshot = analyzer.analyze(applicationPath, localeTag);
        // The ids are wrapped in a request-shaped object because enrichSnapshotWorkspace reads
        // workspaceId from that shape. A null snapshot skips enrichment and is returned as null.
        enrichSnapshotWorkspace(snapshot, new JSONObject()
                .put("workspaceId", workspaceId)
                .put("applicationId", applicationId));
        return snapshot;
    }

    JSONObject loadFromPath(Context ctx, String localeTag) {
        return load(ctx.pathParam("workspaceId"), ctx.pathParam("applicationId"), localeTag);
    }

    /**
     * Top-level ids are trimmed, then each is combined with the applicationRef value through
     * WorkbenchHttpSupport.firstNonEmpty. Both must end up non-empty, otherwise the method throws
     * IllegalArgumentException, as it also does for a null request.
     */
    JSONObject loadFromRequest(JSONObject request, String localeTag) {
        if (request == null) {
            throw new IllegalArgumentException("Application reference is required.");
        }
        String workspaceId = request.optString("workspaceId", "").trim();
        String applicationId = request.optString("applicationId", "").trim();
        JSONObject applicationRef = request.optJSONObject("applicationRef");
        if (applicationRef != null) {
            workspaceId = WorkbenchHttpSupport.firstNonEmpty(workspaceId,
                    applicationRef.optString("workspaceId", ""));
            applicationId = WorkbenchHttpSupport.firstNonEmpty(applicationId,
                    applicationRef.optString("applicationId", ""));
        }
        if (!workspaceId.isEmpty() && !applicationId.isEmpty()) {
            return load(workspaceId, applicationId, localeTag);
        }
        throw new IllegalArgumentException("workspaceId and applicationId are required.");
    }

    /**
     * Unlike the service's version, there is no "__main__" fallback: a blank id with no
     * mainTemplateId looks up the key "". A non-blank id is used without trimming.
     */
    JSONObject resolveTemplate(JSONObject snapshot, String templateId) {
        if (snapshot == null) return null;
        if (templateId == null || templateId.trim().isEmpty()) {
            JSONObject application = snapshot.optJSONObject("application");
            templateId = application == null ? "" : application.optString("mainTemplateId", "");
        }
        JSONObject documents = snapshot.optJSONObject("templateDocuments");
        return documents == null ? null : documents.optJSONObject(templateId);
    }

    /**
     * Returns null for a null request or when no applicationId can be found. applicationRef is
     * consulted only when the top-level applicationId is empty; its applicationId then replaces
     * it, while its workspaceId goes through firstNonEmpty with the top-level one. The workspace
     * id may still be empty when passed to the workspace service.
     */
    Path resolveApplicationPath(JSONObject request) {
        if (request == null) return null;
        String workspaceId = request.optString("workspaceId", "").trim();
        String applicationId = request.optString("applicationId", "").trim();
        if (applicationId.isEmpty()) {
            JSONObject applicationRef = request.optJSONObject("applicationRef");
            if (applicationRef != null) {
                workspaceId = WorkbenchHttpSupport.firstNonEmpty(workspaceId,
                        applicationRef.optString("workspaceId", ""));
                applicationId = applicationRef.optString("applicationId", "").trim();
            }
        }
        if (applicationId.isEmpty()) return null;
        return workspaceService.resolveApplicationPath(workspaceId, applicationId);
    }

    /**
     * The workspace id comes from the request, else from applicationRef. The method returns
     * silently when there is no id, no workspace record, or no application object. The four copied
     * fields default to "" when absent from the workspace record.
     */
    void enrichSnapshotWorkspace(JSONObject snapshot, JSONObject request) {
        if (snapshot == null || request == null) return;
        String workspaceId = request.optString("workspaceId", "").trim();
        JSONObject applicationRef = request.optJSONObject("applicationRef");
        if (workspaceId.isEmpty() && applicationRef != null) {
            workspaceId = applicationRef.optString("workspaceId", "").trim();
        }
        if (workspaceId.isEmpty()) return;
        JSONObject workspace = configStore.workspaceForApi(workspaceId);
        JSONObject application = snapshot.optJSONObject("application");
        if (workspace == null || application == null) return;
        application.put("workspaceId", workspace.optString("workspaceId", ""));
        application.put("workspaceName", workspace.optString("displayName", ""));
        application.put("workspacePath", workspace.optString("path", ""));
        application.put("workspaceResolvedPath", workspace.optString("resolvedPath", ""));
    }
}
