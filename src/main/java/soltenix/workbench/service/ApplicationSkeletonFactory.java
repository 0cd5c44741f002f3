/*
 * Builds the starting document for a new application: app.json at version 1.0.0 naming __main__ as
 * main template, plus an empty __main__.json template. ApplicationDocument.of checks paths and the
 * template file but not id or name, so a blank applicationId fails only when applicationId() is
 * read.
 */
package soltenix.workbench.service;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** Creates the initial canonical application document. */
public final class ApplicationSkeletonFactory {
    private ApplicationSkeletonFactory() {}

    public static ApplicationDocument create(
            String applicationId,
            String applicationName,
            String description,
            String category,
            boolean publicApplication) {
        // Null description and category become empty strings; tags and dependencies start empty.
        JSONObject appJson = new JSONObject()
            .put("applicationId", applicationId)
            .put("applicationName", applicationName)
            .put("description", description == null ? "" : description)
            .put("version", "1.0.0")
            .put("mainTemplateId", "__main__")
            .put("isPublic", publicApplication)
            .put("category", category == null ? "" : category)
            .put("tags", new JSONArray())
            .put("dependencies", new JSONArray());
        JSONObject mainTemplate = new JSONObject()
            .put("templateId", "__main__")
            .put("templateName", applicationName + " Main Flow")
            .put("description", "")
            .put("parameters", new JSONArray())
            .put("variables", new JSONArray())
            .put("operations", new JSONArray());
        Map<String, JSONObject> files = new LinkedHashMap<>();
        files.put("app.json", appJson);
        files.put("__main__.json", mainTemplate);
        return ApplicationDocument.of(files);
    }
}
