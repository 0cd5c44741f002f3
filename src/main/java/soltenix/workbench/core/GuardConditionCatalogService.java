/*
 * Serves the guard condition types in operation-catalog.json.
 */
package soltenix.workbench.core;

import org.json.JSONObject;

/** Guard condition catalog. */
public final class GuardConditionCatalogService {

    public JSONObject exportCatalog(String localeTag) {
        return new JSONObject().put("locale", localeTag)
                .put("guardConditionTypes", OperationTypeCatalogService.types("guardConditionTypes"));
    }
}
