/*
 * Static helpers that read a runtime target choice and per-request credentials from a request
 * body.
 */
package soltenix.workbench.service;

import org.json.JSONObject;

/**
 * Runtime-target request helpers shared by Workbench routes.
 */
final class WorkbenchRuntimeRequestSupport {

    private WorkbenchRuntimeRequestSupport() {
    }

    /**
     * Resolves the first non-empty of targetId, runtimeTarget and endpoint. A null request
     * resolves an empty string, which leaves the choice to the resolver.
     */
    static String runtimeTargetFromRequest(JSONObject request,
                                           WorkbenchRuntimeTargets runtimeTargets) {
        String requested = "";
        if (request != null) {
            requested = WorkbenchHttpSupport.firstNonEmpty(
                    request.optString("targetId", ""),
                    request.optString("runtimeTarget", ""),
                    request.optString("endpoint", ""));
        }
        return runtimeTargets.resolve(requested);
    }

    /**
     * True when apiToken or token holds a non-empty value; a null request gives false.
     */
    static boolean hasTransientRuntimeAuth(JSONObject request) {
        if (request == null) {
            return false;
        }
        String token = WorkbenchHttpSupport.firstNonEmpty(
                request.optString("apiToken", ""),
                request.optString("token", ""));
        return !token.isEmpty();
    }

    /**
     * Builds a target descriptor from the request alone, so the request must be non-null here. The
     * endpoint falls back through endpoint, baseUrl and then the target id. The transport is
     * copied through its JSON text, so the changes below leave the request untouched. The type
     * defaults to http, baseUrl is always overwritten with the endpoint, and a top-level token
     * wins over one inside the transport.
     */
    static JSONObject transientRuntimeTargetDescriptor(JSONObject request, String targetId) {
        JSONObject descriptor = new JSONObject();
        String endpoint = WorkbenchHttpSupport.firstNonEmpty(
                request.optString("endpoint", ""),
                request.optString("baseUrl", ""),
                targetId);
        descriptor.put("targetId", targetId);
        descriptor.put("endpoint", endpoint);
        JSONObject transport = request.optJSONObject("transport") == null
                ? new JSONObject()
                : new JSONObject(request.optJSONObject("transport").toString());
        transport.put("type", WorkbenchHttpSupport.firstNonEmpty(transport.optString("type", ""), "http"));
        transport.put("baseUrl", endpoint);
        String apiToken = WorkbenchHttpSupport.firstNonEmpty(
                request.optString("apiToken", ""),
                request.optString("token", ""),
                transport.optString("apiToken", ""),
                transport.optString("token", ""));
        if (!apiToken.isEmpty()) {
            transport.put("apiToken", apiToken);
        }
        descriptor.put("transport", transport);
        return descriptor;
    }
}
