/*
 * Holds an application as an immutable, ordered map from relative path to JSON object. Both
 * factories end in the private constructor, which checks every path, deep-copies every value and
 * requires app.json plus the main template file, so any instance has passed those checks. Readers
 * get fresh copies from file, files and toJson. The metadata accessors read app.json on each call
 * and check values only then. writeTo writes the files under a directory for code that works on
 * disk.
 */
package soltenix.workbench.service;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/** Immutable canonical application representation. Each value is one JSON file. */
public final class ApplicationDocument {
    private final Map<String, JSONObject> files;

    /**
     * Paths are stored trimmed, so keys that differ only by surrounding spaces collapse to one
     * entry and the later value wins.
     */
    private ApplicationDocument(Map<String, JSONObject> files) {
        LinkedHashMap<String, JSONObject> copy = new LinkedHashMap<>();
        for (Map.Entry<String, JSONObject> entry : files.entrySet()) {
            String relativePath = validateRelativePath(entry.getKey());
            if (entry.getValue() == null) {
                throw new IllegalArgumentException("Application file is required: " + relativePath);
            }
            // Round-tripping through text makes a deep copy, so later changes to the caller's
            // objects cannot reach this document.
            copy.put(relativePath, new JSONObject(entry.getValue().toString()));
        }
        // Runs after copying so the check sees trimmed keys.
        validateRequiredFiles(copy);
        this.files = Collections.unmodifiableMap(copy);
    }

    public static ApplicationDocument of(Map<String, JSONObject> files) {
        if (files == null || files.isEmpty()) {
            throw new IllegalArgumentException("Application document has no files");
        }
        return new ApplicationDocument(files);
    }

    /**
     * Accepts the shape toJson produces, {"files": {path: object}}. A null argument, a missing or
     * empty files member, or a value that is not an object is rejected.
     */
    public static ApplicationDocument fromJson(JSONObject document) {
        JSONObject source = document == null ? null : document.optJSONObject("files");
        if (source == null || source.isEmpty()) {
            throw new IllegalArgumentException("Application document must contain files");
        }
        LinkedHashMap<String, JSONObject> files = new LinkedHashMap<>();
        for (String relativePath : source.keySet()) {
            JSONObject value = source.optJSONObject(relativePath);
            if (value == null) {
                throw new IllegalArgumentException("Application file must be a JSON object: "
                    + relativePath);
            }
            files.put(relativePath, value);
        }
        return of(files);
    }

    public JSONObject file(String relativePath) {
        JSONObject value = files.get(relativePath);
        // An unknown path gives null; a found value is copied so the caller cannot change the
        // stored object.
        return value == null ? null : new JSONObject(value.toString());
    }

    public Map<String, JSONObject> files() {
        LinkedHashMap<String, JSONObject> copy = new LinkedHashMap<>();
        for (Map.Entry<String, JSONObject> entry : files.entrySet()) {
            copy.put(entry.getKey(), new JSONObject(entry.getValue().toString()));
        }
        return Collections.unmodifiableMap(copy);
    }

    public JSONObject toJson() {
        JSONObject jsonFiles = new JSONObject();
        for (Map.Entry<String, JSONObject> entry : files.entrySet()) {
            jsonFiles.put(entry.getKey(), new JSONObject(entry.getValue().toString()));
        }
        return new JSONObject().put("files", jsonFiles);
    }

    /**
     * Id and name must be non-blank and come back trimmed; a missing or blank value throws
     * IllegalArgumentException on each read, not at construction.
     */
    public String applicationId() { return required("applicationId", appJson().optString("applicationId", "")); }
    public String applicationName() { return required("applicationName", appJson().optString("applicationName", "")); }
    public String description() { return appJson().optString("description", ""); }
    /**
     * A missing or blank version reads as 1.0.0; " 2.1 " gives 2.1.
     */
    public String version() {
        String version = appJson().optString("version", "").trim();
        return version.isEmpty() ? "1.0.0" : version;
    }
    public String mainTemplateId() {
        String templateId = appJson().optString("mainTemplateId", "__main__").trim();
        if (!templateId.matches("[A-Za-z0-9_.-]{1,120}")) {
            throw new IllegalArgumentException("Invalid mainTemplateId: " + templateId);
        }
        return templateId;
    }

    /**
     * Creates parent folders and replaces files already present; files under root that are not in
     * the document are left alone.
     */
    public void writeTo(Path root) throws IOException {
        if (root == null) throw new IllegalArgumentException("Application root is required");
        Path normalizedRoot = root.toAbsolutePath().normalize();
        Files.createDirectories(normalizedRoot);
        for (Map.Entry<String, JSONObject> entry : files.entrySet()) {
            // Stored paths use '/' and are converted to the platform separator; the normalized
            // target is checked against root as a second guard beside validateRelativePath.
            Path target = normalizedRoot.resolve(entry.getKey().replace('/', File.separatorChar)).normalize();
            if (!target.startsWith(normalizedRoot)) {
                throw new IllegalArgumentException("Application file escaped its root: " + entry.getKey());
            }
            Files.createDirectories(target.getParent());
            Files.writeString(target, entry.getValue().toString(2) + System.lineSeparator(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Returns the trimmed path if it is relative, has no backslash, colon, or empty, '.', '..' or
     * '.soltenix' segment, and ends in .json. Example: " tpl/a.json " gives "tpl/a.json";
     * "tpl//a.json" and "tpl/../a.json" throw.
     */
    public static String validateRelativePath(String relativePath) {
        String value = relativePath == null ? "" : relativePath.trim();
        if (value.isEmpty() || value.startsWith("/") || value.contains("\\") || value.contains(":")) {
            throw new IllegalArgumentException("Invalid application file path: " + relativePath);
        }
        // The -1 limit keeps trailing empty segments, so a path ending in '/' fails the
        // empty-segment test.
        String[] parts = value.split("/", -1);
        for (String part : parts) {
            if (part.isEmpty() || ".".equals(part) || "..".equals(part) || ".soltenix".equals(part)) {
                throw new IllegalArgumentException("Invalid application file path: " + relativePath);
            }
        }
        if (!value.endsWith(".json")) {
            throw new IllegalArgumentException("Only JSON application files are supported: " + relativePath);
        }
        return value;
    }

    private JSONObject appJson() { return files.get("app.json"); }

    /**
     * With mainTemplateId "flow" the map must hold "flow.json"; without that key it must hold
     * "__main__.json".
     */
    private static void validateRequiredFiles(Map<String, JSONObject> files) {
        JSONObject appJson = files.get("app.json");
        if (appJson == null) {
            throw new IllegalArgumentException("Application document must contain app.json");
        }
        String mainTemplateId = appJson.optString("mainTemplateId", "__main__").trim();
        if (!mainTemplateId.matches("[A-Za-z0-9_.-]{1,120}")) {
            throw new IllegalArgumentException("Invalid mainTemplateId: " + mainTemplateId);
        }
        if (!files.containsKey(mainTemplateId + ".json")) {
            throw new IllegalArgumentException(
                "Application document must contain " + mainTemplateId + ".json");
        }
    }

    private static String required(String name, String value) {
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalArgumentException(name + " is required");
        }
        return value.trim();
    }
}
