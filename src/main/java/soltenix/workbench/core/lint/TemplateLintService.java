/*
 * Lints an application folder or one template file. The findings are the analyzer's issues, then
 * per operation: a type the catalog does not know, a required parameter that is missing, and,
 * when the options carry a capability profile, a type the target's runtime does not run.
 */
package soltenix.workbench.core.lint;

import soltenix.operation.catalog.OperationCapabilityProfile;
import soltenix.workbench.core.OperationTypeCatalogService;
import soltenix.workbench.core.WorkbenchApplicationAnalyzer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Template lint. */
public final class TemplateLintService {
    private final WorkbenchApplicationAnalyzer analyzer = new WorkbenchApplicationAnalyzer();
    private final OperationTypeCatalogService catalog = new OperationTypeCatalogService();

    public LintReport lintApplicationReport(Path applicationRoot, LintOptions options) {
        LintReport report = new LintReport(applicationRoot.toString(), options.platform());
        // Analysis always uses the en-US locale. The getJSONObject and getJSONArray calls throw if
        // the snapshot has no validation.analysisIssues.
        JSONObject snapshot = analyzer.analyze(applicationRoot, "en-US");
        JSONArray issues = snapshot.getJSONObject("validation").getJSONArray("analysisIssues");
        for (int i = 0; i < issues.length(); i++) {
            JSONObject issue = issues.getJSONObject(i);
            // Analyzer issues are not tied to one operation, so their templateId and operationPath
            // stay empty. An issue without a severity counts as an error.
            report.add(issue.getString("code"), issue.optString("severity", "error"), issue.optString("message"), "", "");
        }
        JSONObject documents = snapshot.getJSONObject("templateDocuments");
        // Each entry of templateDocuments is linted with its key used as the template id.
        for (String templateId : documents.keySet()) {
            lintOperations(report, templateId, documents.getJSONObject(templateId), options);
        }
        return report;
    }

    public LintReport lintTemplateReport(Path templateFile, LintOptions options) {
        LintReport report = new LintReport(templateFile.toString(), options.platform());
        // The $ anchor strips only a trailing .json: "main.json" becomes "main", while
        // "main.json.bak" stays as it is.
        String stem = templateFile.getFileName().toString().replaceFirst("\\.json$", "");
        JSONObject template;
        try {
            // Any read or parse failure becomes a single TEMPLATE_PARSE_FAILED finding, and the
            // report is returned with no operation checks.
            template = new JSONObject(Files.readString(templateFile, StandardCharsets.UTF_8));
        } catch (Exception e) {
            report.add("TEMPLATE_PARSE_FAILED", "error", templateFile + " could not be read: " + e.getMessage(), stem, "");
            return report;
        }
        List<JSONObject> ignored = new ArrayList<>();
        // The operations array goes through the analyzer's annotate helper under the root path
        // operations before linting. Whatever that helper adds to the list is discarded here.
        WorkbenchApplicationAnalyzer.annotate(template.optJSONArray("operations"), "operations", ignored);
        // The template's own templateId wins, and the file stem is used only when it has none.
        lintOperations(report, template.optString("templateId", stem), template, options);
        return report;
    }

    private void lintOperations(LintReport report, String templateId, JSONObject template, LintOptions options) {
        List<JSONObject> operations = new ArrayList<>();
        collect(template.optJSONArray("operations"), operations);
        OperationCapabilityProfile profile = options.capabilityProfile();
        for (JSONObject operation : operations) {
            String type = operation.optString("type", "");
            String path = operation.optString("operationPath", "");
            JSONObject schema = catalog.exportSchema(type, "en-US");
            // An unknown type gets one finding and skips both the required-parameter check and the
            // platform check.
            if (schema == null) {
                report.add("OPERATION_TYPE_UNKNOWN", "error", "Unknown operation type: " + type, templateId, path);
                continue;
            }
            JSONObject parameters = operation.optJSONObject("parameters");
            JSONArray required = schema.getJSONObject("schema").getJSONArray("required");
            for (int i = 0; i < required.length(); i++) {
                String name = required.getString(i);
                // A parameter counts as missing when there is no parameters object, the key is
                // absent, the value is JSON null, or the value is an empty string; 0 and false
                // count as present. For example, if required is ["url"] and parameters is {"url":
                // ""}, one OPERATION_PARAMETER_MISSING finding is added.
                if (parameters == null || !parameters.has(name) || parameters.isNull(name)
                        || "".equals(parameters.opt(name))) {
                    report.add("OPERATION_PARAMETER_MISSING", "error",
                            type + " needs parameter " + name, templateId, path);
                }
            }
            // This check runs only when the options carry a profile. It runs even after parameter
            // findings, so one operation can get several findings.
            if (profile != null && !profile.supports(type)) {
                report.add("OPERATION_TYPE_UNSUPPORTED", "error", type + " is not supported on platform "
                        + profile.getPlatform(), templateId, path);
            }
        }
    }

    /** The operations in order, each followed by its children. */
    private static void collect(JSONArray operations, List<JSONObject> collected) {
        // A null array adds nothing, and entries that are not objects are skipped. The walk is
        // pre-order: [A{children:[B]}, C] yields A, B, C.
        for (int i = 0; operations != null && i < operations.length(); i++) {
            JSONObject operation = operations.optJSONObject(i);
            if (operation != null) {
                collected.add(operation);
                collect(operation.optJSONArray("children"), collected);
            }
        }
    }
}
