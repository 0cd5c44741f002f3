/*
 * Collects lint findings as JSON objects, in the order they are added. It renders them with the
 * linted path, the platform name and a summary that the analyzer computes from the same findings
 * array.
 */
package soltenix.workbench.core.lint;

import soltenix.workbench.core.WorkbenchApplicationAnalyzer;

import org.json.JSONArray;
import org.json.JSONObject;

/** Findings of one lint run. */
public final class LintReport {
    private final String path;
    private final String platform;
    private final JSONArray findings = new JSONArray();

    LintReport(String path, String platform) {
        this.path = path;
        this.platform = platform;
    }

    /**
     * Callers pass empty strings for templateId and operationPath when a finding is not tied to
     * one template or operation.
     */
    void add(String code, String severity, String message, String templateId, String operationPath) {
        findings.put(new JSONObject().put("code", code).put("severity", severity).put("message", message)
                .put("templateId", templateId).put("operationPath", operationPath));
    }

    public JSONObject toJson() {
        // The findings are copied through their text form, so later add calls do not change a
        // report JSON that was already returned.
        return new JSONObject().put("path", path).put("platform", platform)
                .put("findings", new JSONArray(findings.toString()))
                .put("summary", WorkbenchApplicationAnalyzer.summary(findings));
    }
}
