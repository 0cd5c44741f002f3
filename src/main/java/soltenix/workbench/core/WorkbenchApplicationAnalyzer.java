/*
 * Reads one application folder into the snapshot the Workbench routes serve: app.json, the
 * template files beside it and in templates/, each template's operations with their operationPath
 * and nested children, the template call graph and the analysis issues. Problems found while
 * reading become issues in the snapshot; analyze itself does not throw for them.
 */
package soltenix.workbench.core;

import soltenix.interfaces.util.FailureDiagnostics;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;

/** Builds application snapshots from application folders. */
public final class WorkbenchApplicationAnalyzer {

    /**
     * Works in two passes. The first loads app.json and every template document, recording
     * duplicates and parse failures. The second annotates operations and builds the template list
     * and graph from the full set of loaded ids. Templates that fail to parse, or that lose a
     * duplicate-id clash, are left out of every list.
     */
    public JSONObject analyze(Path appDir, String localeTag) {
        JSONArray issues = new JSONArray();
        JSONObject appJson = new JSONObject();
        Path appFile = appDir.resolve("app.json");
        // When app.json is missing or unreadable, appJson stays empty, so every later optString
        // falls back to the folder name or the defaults.
        if (!Files.isRegularFile(appFile)) {
            issues.put(issue("APPLICATION_JSON_MISSING", "app.json is missing in " + appDir));
        } else {
            try {
                appJson = new JSONObject(Files.readString(appFile, StandardCharsets.UTF_8));
            } catch (Exception e) {
                issues.put(issue("APPLICATION_PARSE_FAILED", "app.json could not be parsed: " + e.getMessage()));
            }
        }
        // getFileName is null for a filesystem root, which gives an empty directory name.
        String directoryName = appDir.getFileName() == null ? "" : appDir.getFileName().toString();
        // The main template id defaults to "__main__" and is trimmed, just as template ids are at
        // 394, so the two compare alike.
        String mainTemplateId = appJson.optString("mainTemplateId", "__main__").trim();

        Map<String, JSONObject> documents = new LinkedHashMap<>();
        Map<String, String> fileNames = new LinkedHashMap<>();
        List<Path> failedFiles = new ArrayList<>();
        // Files arrive with the application folder first and templates/ second. On a duplicate id,
        // the file in the application folder wins over the one in templates/.
        for (Path file : templateFiles(appDir, issues)) {
            String relative = appDir.relativize(file).toString().replace('\\', '/');
            // The file stem is the fallback id, so "checkout.json" without a templateId gives
            // "checkout".
            String stem = file.getFileName().toString().replaceFirst("\\.json$", "");
            JSONObject document;
            try {
                document = new JSONObject(Files.readString(file, StandardCharsets.UTF_8));
            } catch (Exception e) {
                failedFiles.add(file);
                issues.put(issue("TEMPLATE_PARSE_FAILED", relative + " could not be parsed: " + e.getMessage()));
                continue;
            }
            String templateId = document.optString("templateId", stem).trim();
            // The first file with an id is kept. Each later one is skipped, and an issue names
            // both files.
            if (documents.containsKey(templateId)) {
                issues.put(issue("DUPLICATE_TEMPLATE_ID", "Template id " + templateId + " is declared by "
                        + fileNames.get(templateId) + " and " + relative));
                continue;
            }
            // The resolved id is written back, so every document in templateDocuments carries a
            // templateId even when its file had none.
            document.put("templateId", templateId);
            documents.put(templateId, document);
            fileNames.put(templateId, relative);
        }
        if (!documents.containsKey(mainTemplateId)) {
            // NOT_LOADED is chosen only when a file literally named mainTemplateId + ".json"
            // failed to parse. A main id that is absent for any other reason gives MISSING.
            boolean mainFileFailed = failedFiles.stream().anyMatch(file ->
                    file.getFileName().toString().equals(mainTemplateId + ".json"));
            issues.put(mainFileFailed
                    ? issue("MAIN_TEMPLATE_NOT_LOADED", "Main template " + mainTemplateId + " could not be loaded.")
                    : issue("MAIN_TEMPLATE_MISSING", "Main template " + mainTemplateId + " is missing."));
        }

        JSONObject templateDocuments = new JSONObject();
        JSONArray templates = new JSONArray();
        JSONArray nodes = new JSONArray();
        JSONArray edges = new JSONArray();
        int operationCount = 0;
        for (Map.Entry<String, JSONObject> entry : documents.entrySet()) {
            String templateId = entry.getKey();
            JSONObject document = entry.getValue();
            List<JSONObject> operations = new ArrayList<>();
            // annotate changes the stored document in place, so templateDocuments carries
            // operationPath and children on every operation.
            annotate(document.optJSONArray("operations"), "operations", operations);
            operationCount += operations.size();
            templateDocuments.put(templateId, document);
            templates.put(new JSONObject()
                    .put("templateId", templateId)
                    .put("templateName", document.optString("templateName", templateId))
                    .put("description", document.optString("description", ""))
                    .put("fileName", fileNames.get(templateId))
                    .put("main", templateId.equals(mainTemplateId))
                    .put("operationCount", operations.size())
                    .put("parameterCount", lengthOf(document.optJSONArray("parameters")))
                    .put("variableCount", lengthOf(document.optJSONArray("variables"))));
            nodes.put(new JSONObject().put("id", templateId)
                    .put("label", document.optString("templateName", templateId))
                    .put("main", templateId.equals(mainTemplateId)));
            // operations includes nested operations, so a call deep inside an if still gives an
            // edge. Calls to ids that were not loaded give neither an edge nor an issue here,
            // while a template that calls itself gives a self-edge.
            for (JSONObject operation : operations) {
                JSONObject parameters = operation.optJSONObject("parameters");
                String called = parameters == null ? "" : parameters.optString("templateId", "");
                if (!called.isEmpty() && documents.containsKey(called)) {
                    edges.put(new JSONObject().put("from", templateId).put("to", called)
                            .put("operationPath", operation.optString("operationPath")));
                }
            }
        }

        // The same summary object is placed in both application.issueSummary and
        // validation.summary.
        JSONObject summary = summary(issues);
        JSONObject application = new JSONObject()
                .put("applicationId", appJson.optString("applicationId", directoryName))
                .put("applicationName", appJson.optString("applicationName", directoryName))
                .put("description", appJson.optString("description", ""))
                .put("version", appJson.optString("version", ""))
                .put("mainTemplateId", mainTemplateId)
                .put("rootPath", appDir.toString())
                .put("templateCount", documents.size())
                .put("operationCount", operationCount)
                .put("issueSummary", summary);
        return new JSONObject()
                .put("locale", localeTag == null ? "" : localeTag)
                .put("application", application)
                .put("templates", templates)
                .put("templateDocuments", templateDocuments)
                .put("graph", new JSONObject().put("nodes", nodes).put("edges", edges))
                .put("validation", new JSONObject().put("analysisIssues", issues).put("summary", summary));
    }

    /** The *.json files beside app.json, then those in templates/, each list sorted by name. */
    private List<Path> templateFiles(Path appDir, JSONArray issues) {
        // Files.list does not descend, so folders below templates/ are never scanned.
        List<Path> files = new ArrayList<>();
        for (Path folder : List.of(appDir, appDir.resolve("templates"))) {
            if (!Files.isDirectory(folder)) {
                continue;
            }
            try (Stream<Path> stream = Files.list(folder)) {
                stream.filter(Files::isRegularFile)
                        .filter(path -> path.getFileName().toString().endsWith(".json"))
                        .filter(path -> !path.equals(appDir.resolve("app.json")))
                        .sorted()
                        .forEach(files::add);
            } catch (IOException e) {
                // A failed scan of one folder is logged and recorded as an issue. The other folder
                // is still scanned.
                Logger.getLogger("WorkbenchApplicationAnalyzer").log(Level.WARNING, "Failure: {0}", FailureDiagnostics.describe(e));
                issues.put(issue("TEMPLATE_SCAN_FAILED", "Failed to scan " + folder + ": " + e.getMessage()));
            }
        }
        return files;
    }

    /**
     * Gives each operation its operationPath and children. An operation nests others in array
     * parameters, as an if does in then and else: operations[0].parameters.then[1].
     */
    public static void annotate(JSONArray operations, String path, List<JSONObject> collected) {
        if (operations == null) {
            return;
        }
        for (int index = 0; index < operations.length(); index++) {
            JSONObject operation = operations.optJSONObject(index);
            // Non-object entries are skipped, but their index still counts toward the paths of
            // later entries.
            if (operation == null) {
                continue;
            }
            String operationPath = path + "[" + index + "]";
            // Paths grow one step per level. For example, the second operation in the then branch
            // of the first top-level operation gets operations[0].parameters.then[1].
            operation.put("operationPath", operationPath);
            collected.add(operation);
            JSONArray children = new JSONArray();
            JSONObject parameters = operation.optJSONObject("parameters");
            if (parameters != null) {
                for (String key : parameters.keySet()) {
                    JSONArray nested = parameters.optJSONArray(key);
                    // An array counts as nested operations only when its first element is an
                    // object with a type. Empty arrays and arrays of plain values are left alone,
                    // while later elements are annotated even without a type.
                    if (nested != null && nested.optJSONObject(0) != null && nested.optJSONObject(0).has("type")) {
                        // Recursing here, right after the parent was added, makes collected a
                        // pre-order list: each operation comes before the operations nested in it.
                        annotate(nested, operationPath + ".parameters." + key, collected);
                        for (int i = 0; i < nested.length(); i++) {
                            if (nested.optJSONObject(i) != null) {
                                children.put(nested.optJSONObject(i));
                            }
                        }
                    }
                }
            }
            // children holds the same objects, not copies, and flattens all nested arrays in
            // keySet order. Each child therefore also carries its own operationPath and children.
            operation.put("children", children);
        }
    }

    static JSONObject issue(String code, String message) {
        // Every issue built by analyze is an error.
        return new JSONObject().put("code", code).put("severity", "error").put("message", message);
    }

    /** Counts of errors and warnings among issues or lint findings, by their severity. */
    public static JSONObject summary(JSONArray issues) {
        int errors = 0;
        int warnings = 0;
        for (int i = 0; i < issues.length(); i++) {
            // A missing severity counts as an error, and any other value counts only toward total.
            // For example, error, warning and info give errors 1, warnings 1 and total 3.
            String severity = issues.optJSONObject(i).optString("severity", "error");
            if ("error".equals(severity)) {
                errors++;
            } else if ("warning".equals(severity)) {
                warnings++;
            }
        }
        return new JSONObject().put("errors", errors).put("warnings", warnings).put("total", issues.length());
    }

    private static int lengthOf(JSONArray array) {
        return array == null ? 0 : array.length();
    }
}
