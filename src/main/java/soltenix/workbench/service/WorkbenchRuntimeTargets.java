/*
 * Decides which runtime target an id refers to by combining one optional builtin target with the
 * targets stored in the config store. When a builtin target exists, it is the default and answers
 * to its own id or to "local" in any case. Otherwise the first configured target is the default.
 * WorkbenchServer passes transportTarget to the transport as its descriptor resolver, and
 * targetsForApi builds the list that the runtime-target routes return.
 */
package soltenix.workbench.service;

import org.json.JSONArray;
import org.json.JSONObject;

final class WorkbenchRuntimeTargets {
    private final WorkbenchConfigStore configStore;
    private final JSONObject builtinTarget;

    WorkbenchRuntimeTargets(WorkbenchConfigStore configStore, JSONObject builtinTarget) {
        this.configStore = configStore;
        // The builtin target is copied by serializing and reparsing it, so later edits to the
        // caller's object do not leak in. Null means there is no builtin target.
        this.builtinTarget = builtinTarget == null ? null : new JSONObject(builtinTarget.toString());
    }

    /**
     * Returns "" when there is no builtin target and nothing is configured. resolve turns that
     * empty result into an error.
     */
    String defaultTargetId() {
        if (builtinTarget != null) {
            return builtinTarget.optString("targetId", "").trim();
        }
        JSONArray configured = configStore.runtimeTargetsForApi();
        JSONObject first = configured.length() > 0 ? configured.optJSONObject(0) : null;
        return first == null ? "" : first.optString("targetId", "").trim();
    }

    /**
     * Examples: null or "  " falls back to defaultTargetId(). With a builtin id of "desk", both
     * "LOCAL" and "DESK" become "desk". Any other id is returned trimmed and is not checked
     * against the store here.
     */
    String resolve(String requestedTargetId) {
        String requested = requestedTargetId == null ? "" : requestedTargetId.trim();
        if (requested.isEmpty()) {
            requested = defaultTargetId();
        } else if (builtinTarget != null && ("local".equalsIgnoreCase(requested)
                || builtinTarget.optString("targetId", "").equalsIgnoreCase(requested))) {
            // If the builtin target has no targetId, the requested text (for example "local") is
            // kept as the id.
            requested = builtinTarget.optString("targetId", requested).trim();
        }
        if (requested.isEmpty()) {
            throw new IllegalArgumentException("Runtime target is required. Configure a remote target first.");
        }
        return requested;
    }

    /**
     * A null id is treated as "". With no builtin target configured, this always returns false.
     */
    boolean isBuiltin(String targetId) {
        return builtinTarget != null && (builtinTarget.optString("targetId", "")
                .equalsIgnoreCase(targetId == null ? "" : targetId.trim())
                || "local".equalsIgnoreCase(targetId == null ? "" : targetId.trim()));
    }

    /**
     * The builtin descriptor is handed out as a fresh copy each time, so the transport cannot
     * modify the stored one. Every other id is looked up in the config store on each call.
     */
    JSONObject transportTarget(String requestedTargetId) {
        String targetId = resolve(requestedTargetId);
        if (isBuiltin(targetId)) {
            return new JSONObject(builtinTarget.toString());
        }
        return configStore.runtimeTargetForTransport(targetId);
    }

    /**
     * The builtin entry, when present, comes first, followed by the configured targets in store
     * order. Only the builtin entry is reshaped: its transport object becomes just its type
     * (defaulting to "http"), health becomes "ok" or "unavailable", platform defaults to
     * "desktop", and runtime is JSON null when the health result has none.
     */
    JSONArray targetsForApi(WorkbenchExecutionManager executionManager) {
        JSONArray targets = new JSONArray();
        if (builtinTarget != null) {
            JSONObject local = new JSONObject(builtinTarget.toString());
            JSONObject transport = local.optJSONObject("transport");
            if (transport != null) {
                local.put("transport", transport.optString("type", "http"));
            }
            String targetId = local.optString("targetId", "");
            // This is a live health call, made every time the list is built.
            JSONObject health = executionManager.health(targetId);
            JSONObject runtime = health.optJSONObject("runtime");
            local.put("health", health.optBoolean("success", false) ? "ok" : "unavailable");
            local.put("platform", runtime != null ? runtime.optString("platform", "desktop") : "desktop");
            local.put("runtime", runtime == null ? JSONObject.NULL : runtime);
            targets.put(local);
        }
        JSONArray configured = configStore.runtimeTargetsForApi();
        for (int index = 0; index < configured.length(); index++) {
            targets.put(configured.optJSONObject(index));
        }
        return targets;
    }

}
