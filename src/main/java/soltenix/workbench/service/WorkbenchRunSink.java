package soltenix.workbench.service;

import org.json.JSONObject;

/**
 * Receives each finished run: its summary fields (runId, kind, status, applicationId, targetId,
 * startedAt, finishedAt) with its report and trace; trace.artifacts lists the artifact files,
 * each with fileName, contentType and contentBase64.
 */
public interface WorkbenchRunSink {
    void recordRun(JSONObject run);
}
