package soltenix.workbench.service;

import org.json.JSONObject;

/** Run history: a sink for finished runs and their read side. Reads answer null for an unknown run. */
interface WorkbenchRunStore extends WorkbenchRunSink {
    JSONObject storageInfo();

    /** Deletes runs that finished more than retentionDays ago and answers how many went. */
    int pruneExpired(int retentionDays);

    /** query: kind, status, applicationId, targetId, q, limit, offset. */
    JSONObject listRuns(JSONObject query);

    JSONObject getRun(String runId);

    JSONObject getReport(String runId);

    JSONObject getTrace(String runId);

    TraceArtifactFile getTraceArtifactFile(String runId, String fileName);
}
