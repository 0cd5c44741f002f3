/*
 * Loads an application snapshot from the store and returns the slice a Resource asks for. Each
 * applicationResource call loads the snapshot afresh, then returns it whole, a top-level entry
 * (templates, graph, validation), or data from one template document. Missing entries yield null
 * rather than an error, and the routes turn null into 404. Template documents are looked up in
 * templateDocuments by id, falling back to the application's mainTemplateId and then to
 * "__main__".
 */
package soltenix.workbench.service;

import java.util.Objects;

import org.json.JSONObject;

/** Generic application-level accessors exposed through resource routes. */
public final class WorkbenchApplicationService<A> {
    private final WorkbenchApplicationStore<A> store;

    public WorkbenchApplicationService(WorkbenchApplicationStore<A> store) {
        this.store = Objects.requireNonNull(store, "store");
    }

    public JSONObject load(A accessContext, String workspaceId, String applicationId, String localeTag) {
        return store.load(accessContext, workspaceId, applicationId, localeTag);
    }

    public Object applicationResource(A accessContext,
                                      String workspaceId,
                                      String applicationId,
                                      String localeTag,
                                      Resource resource,
                                      String templateId) {
        JSONObject snapshot = load(accessContext, workspaceId, applicationId, localeTag);
        if (snapshot == null) return null;
        switch (resource) {
            case APPLICATION -> { return snapshot; }
            case TEMPLATES -> { return snapshot.optJSONArray("templates"); }
            case TEMPLATE -> { return resolveTemplate(snapshot, templateId); }
            case GRAPH -> { return snapshot.optJSONObject("graph"); }
            case VALIDATION -> { return snapshot.optJSONObject("validation"); }
            case PARAMETERS -> { return templateArray(snapshot, templateId, "parameters"); }
            // org.json's put drops a key when its value is null, so absent arrays or metadata are
            // simply missing from the combined object.
            case VARIABLES -> {
                JSONObject template = resolveTemplate(snapshot, templateId);
                if (template == null) return null;
                return new JSONObject()
                        .put("templateVariables", template.optJSONArray("variables"))
                        .put("templateParameters", template.optJSONArray("parameters"))
                        .put("applicationMetadata", snapshot.optJSONObject("application"));
            }
            default -> throw new IllegalArgumentException("Unsupported application resource: " + resource);
        }
    }

    /**
     * A null or blank id picks the main template. For instance, id "  " with no mainTemplateId
     * looks up "__main__", and with no application object it does the same. A non-blank id is
     * trimmed before the lookup.
     */
    public JSONObject resolveTemplate(JSONObject snapshot, String templateId) {
        if (snapshot == null) return null;
        String resolved = templateId == null ? "" : templateId.trim();
        if (resolved.isEmpty()) {
            JSONObject application = snapshot.optJSONObject("application");
            resolved = application == null ? "__main__" : application.optString("mainTemplateId", "__main__");
        }
        JSONObject documents = snapshot.optJSONObject("templateDocuments");
        return documents == null ? null : documents.optJSONObject(resolved);
    }

    /**
     * Null when the template is absent or lacks the key, or when the key's value is not an array.
     */
    private Object templateArray(JSONObject snapshot, String templateId, String key) {
        JSONObject template = resolveTemplate(snapshot, templateId);
        return template == null ? null : template.optJSONArray(key);
    }

    public enum Resource { APPLICATION, TEMPLATES, TEMPLATE, GRAPH, VALIDATION, PARAMETERS, VARIABLES }
}
