package soltenix.workbench.service;

import org.json.JSONObject;

/** Read side of the Workbench run history, as WorkbenchRunArchives opens it. */
public final class WorkbenchRunArchive {
    private final WorkbenchRunStore store;

    WorkbenchRunArchive(WorkbenchRunStore store) {
        this.store = store;
    }

    public JSONObject storageInfo() {
        return store.storageInfo();
    }

    public JSONObject listRuns(JSONObject query) {
        return store.listRuns(query == null ? new JSONObject() : query);
    }

    public JSONObject getRun(String runId) {
        return store.getRun(runId);
    }

    public JSONObject getReport(String runId) {
        return store.getReport(runId);
    }

    public JSONObject getTrace(String runId) {
        return store.getTrace(runId);
    }

    public TraceArtifactFile getTraceArtifactFile(String runId, String fileName) {
        return store.getTraceArtifactFile(runId, fileName);
    }
}
