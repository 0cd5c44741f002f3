/*
 * Adds runtime location data to a response by probing the target's health and copying the bundle
 * and trace roots from the runtime attributes. The status moves from unconfigured to unavailable
 * once the target resolves, and to available only after a successful probe that carries a runtime
 * object. A RuntimeException at any step is logged at FINE and leaves the last status and roots in
 * place. The same root values are written inside runtimeLocation and at the top level as
 * runtimeCachePath and runtimeTracePath, as JSON null when missing.
 */
package soltenix.workbench.service;

import soltenix.interfaces.util.FailureDiagnostics;
import soltenix.workbench.transport.RuntimeTransport;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Best-effort bundle/trace location lookup for Workbench runtime responses.
 */
final class WorkbenchRuntimeLocation {

    private final RuntimeTransport transport;
    private final WorkbenchRuntimeTargets targets;

    WorkbenchRuntimeLocation(RuntimeTransport transport,
                             WorkbenchRuntimeTargets targets) {
        this.transport = transport;
        this.targets = targets;
    }

    void addTo(JSONObject response, String targetId) {
        JSONObject location = new JSONObject();
        location.put("status", "unconfigured");
        Object bundleRoot = JSONObject.NULL;
        Object traceRoot = JSONObject.NULL;

        try {
            String resolvedTarget = targets.resolve(targetId);
            location.put("targetId", resolvedTarget);
            location.put("status", "unavailable");
            JSONObject health = transport.health(resolvedTarget);
            JSONObject runtime = health == null ? null : health.optJSONObject("runtime");
            // For example, a successful probe whose runtime has no attributes still reports
            // available, with both roots null.
            if (health != null && health.optBoolean("success", false) && runtime != null) {
                JSONObject attributes = runtime.optJSONObject("attributes");
                String bundle = attributes == null ? "" : attributes.optString("bundleRoot", "");
                String trace = attributes == null ? "" : attributes.optString("traceRoot", "");
                bundleRoot = bundle.isEmpty() ? JSONObject.NULL : bundle;
                traceRoot = trace.isEmpty() ? JSONObject.NULL : trace;
                location.put("status", "available");
            }
        } catch (RuntimeException ignored) {
            Logger.getLogger("WorkbenchRuntimeLocation")
                    .log(Level.FINE, "Failure: {0}", FailureDiagnostics.describe(ignored));
        }

        location.put("bundleRoot", bundleRoot);
        location.put("traceRoot", traceRoot);
        response.put("runtimeLocation", location);
        response.put("runtimeCachePath", bundleRoot);
        response.put("runtimeTracePath", traceRoot);
    }
}
