/*
 * What one runtime can run, read from its health answer: the platform and the operation types it
 * reports.
 */
package soltenix.operation.catalog;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Operation capabilities of a runtime target. */
public final class OperationCapabilityProfile {
    private final String platform;
    private final Set<String> operationTypes;

    private OperationCapabilityProfile(String platform, Set<String> operationTypes) {
        this.platform = platform;
        this.operationTypes = Collections.unmodifiableSet(operationTypes);
    }

    /** health: {runtime: {platform, operationTypes: ["log", ...] or [{type: "log"}, ...]}}. */
    public static OperationCapabilityProfile fromJson(JSONObject health) {
        JSONObject runtime = health == null ? null : health.optJSONObject("runtime");
        JSONArray types = runtime == null ? null : runtime.optJSONArray("operationTypes");
        Set<String> names = new LinkedHashSet<>();
        for (int i = 0; types != null && i < types.length(); i++) {
            JSONObject type = types.optJSONObject(i);
            names.add(type != null ? type.optString("type", "") : types.optString(i, ""));
        }
        names.remove("");
        return new OperationCapabilityProfile(runtime == null ? "all" : runtime.optString("platform", "all"), names);
    }

    public String getPlatform() {
        return platform;
    }

    public boolean supports(String operationType) {
        return operationTypes.contains(operationType);
    }
}
