/*
 * Serves the operation types in operation-catalog.json: the whole catalog, one type's parameter
 * schema, and the fields an editor shows for it. An unknown type gives null.
 */
package soltenix.workbench.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/** Operation type catalog. */
public final class OperationTypeCatalogService {

    /**
     * The locale tag is only echoed back in the answer. The catalog file is read and parsed again
     * on every call, so each answer carries its own copy of the list.
     */
    public JSONObject exportCatalog(String localeTag) {
        return new JSONObject().put("locale", localeTag).put("operationTypes", types("operationTypes"));
    }

    public JSONObject exportSchema(String operationType, String localeTag) {
        // Lookup goes by the exact, case-sensitive type string, and the first entry with that type
        // wins. An unknown type, or a null one, gives null, which callers must handle.
        JSONObject type = find(types("operationTypes"), operationType);
        if (type == null) {
            return null;
        }
        JSONObject properties = new JSONObject();
        JSONArray required = new JSONArray();
        // getJSONArray throws a JSONException when a known type has no parameters array. It does
        // not treat that case as an empty list.
        JSONArray parameters = type.getJSONArray("parameters");
        for (int i = 0; i < parameters.length(); i++) {
            JSONObject parameter = parameters.getJSONObject(i);
            // Properties are keyed by parameter name, so a later parameter with the same name
            // replaces the earlier one. The name still appears twice in required if both are
            // marked required.
            properties.put(parameter.getString("name"), new JSONObject()
                    .put("type", jsonType(parameter.optString("valueType")))
                    .put("description", parameter.optString("description", "")));
            if (parameter.optBoolean("required", false)) {
                required.put(parameter.getString("name"));
            }
        }
        // This adds locale and schema to the found catalog entry itself. That is harmless only
        // because types() hands out a fresh copy on each call.
        return type.put("locale", localeTag).put("schema", new JSONObject()
                .put("type", "object").put("properties", properties).put("required", required));
    }

    public JSONObject exportEditSchema(String operationType, String localeTag) {
        JSONObject type = find(types("operationTypes"), operationType);
        if (type == null) {
            return null;
        }
        JSONArray fields = new JSONArray();
        JSONArray parameters = type.getJSONArray("parameters");
        for (int i = 0; i < parameters.length(); i++) {
            JSONObject parameter = parameters.getJSONObject(i);
            String valueType = parameter.optString("valueType");
            // The input kind maps "operations" to operation-list and "number" to number. Every
            // other valueType, including "any" and a missing one, becomes text. The label is the
            // raw parameter name, whatever the locale.
            fields.put(new JSONObject()
                    .put("name", parameter.getString("name"))
                    .put("label", parameter.getString("name"))
                    .put("input", "operations".equals(valueType) ? "operation-list"
                            : "number".equals(valueType) ? "number" : "text")
                    .put("required", parameter.optBoolean("required", false)));
        }
        return new JSONObject().put("type", type.getString("type")).put("name", type.optString("name"))
                .put("locale", localeTag).put("fields", fields);
    }

    /** A fresh copy of one list of the catalog file on each call. */
    static JSONArray types(String key) {
        // The resource name is relative, so it is looked up in this class's package.
        try (InputStream input = OperationTypeCatalogService.class.getResourceAsStream("operation-catalog.json")) {
            return new JSONObject(new String(input.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray(key);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static JSONObject find(JSONArray types, String type) {
        for (int i = 0; i < types.length(); i++) {
            // getString throws a JSONException for an entry without a type.
            if (types.getJSONObject(i).getString("type").equals(type)) {
                return types.getJSONObject(i);
            }
        }
        return null;
    }

    private static String jsonType(String valueType) {
        // optString never yields null here, so the switch gets a string. For example, "boolean" or
        // "" falls through to "string".
        switch (valueType) {
            case "operations": return "array";
            case "number": return "number";
            case "any": return "any";
            default: return "string";
        }
    }
}
