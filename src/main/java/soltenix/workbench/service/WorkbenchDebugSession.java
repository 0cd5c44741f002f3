package soltenix.workbench.service;

import soltenix.workbench.transport.RuntimeTransport;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A debug run: the runtime pauses it at breakpoints (operationPaths) and takes continue, step and
 * pause. The summary adds the paused position.
 */
public final class WorkbenchDebugSession extends WorkbenchExecutionSession {
    private final JSONArray breakpoints;

    WorkbenchDebugSession(RuntimeTransport transport, WorkbenchRunSink sink, String targetId,
            JSONObject snapshot, JSONObject runRequest) {
        super("debug", transport, sink, targetId, snapshot, null, runRequest);
        JSONArray requested = runRequest.optJSONArray("breakpoints");
        this.breakpoints = requested == null ? new JSONArray() : requested;
    }

    @Override
    public synchronized JSONObject summaryJson() {
        return super.summaryJson()
                .put("breakpoints", breakpoints)
                .put("pausedAt", state().optString("pausedAt", ""));
    }
}
