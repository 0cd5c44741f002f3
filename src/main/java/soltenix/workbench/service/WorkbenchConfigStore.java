/*
 * Keeps the Workbench settings (workspaces, remote runtime targets, device groups and run-history
 * storage) as one JSON document, cached in memory and written back whole to a file after each
 * change. The first read loads and normalizes the file, or builds defaults when the file is
 * missing or unreadable. Public methods are synchronized on the instance and share the cached
 * `config`; each mutator edits it in place and then calls `save()`. The `...ForApi` methods return
 * derived copies that hide disabled entries and secrets, while the finders hand back the live
 * stored objects.
 */
package soltenix.workbench.service;

import soltenix.interfaces.util.FailureDiagnostics;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public final class WorkbenchConfigStore {
    /**
     * Id of the built-in workspace; it always exists after normalization, cannot be deleted, and
     * is the fallback default.
     */
    private static final String DEFAULT_WORKSPACE_ID = "personal";
    private static final String DEFAULT_WORKSPACE_PATH = "~/SolteNix/Applications";
    private static final String DEFAULT_RUN_HISTORY_PATH = "~/.soltenix/workbench/runs";

    /**
     * A null path keeps the store in memory only: loading yields defaults and `save()` does
     * nothing.
     */
    private final Path configPath;
    /**
     * Lazily loaded cache of the whole document; null until the first public call runs
     * `ensureLoaded()` or `readConfig()`.
     */
    private JSONObject config;
    /**
     * Set when the file exists but could not be read, so that `save()` leaves it as it is.
     */
    private boolean loadFailed;

    /**
     * Nothing is read here; the file is first touched by whichever public method runs first.
     */
    public WorkbenchConfigStore(Path configPath) {
        this.configPath = configPath;
    }

    public Path configPath() {
        return configPath;
    }

    /**
     * Returns a deep copy made by re-parsing the serialized cache, so callers can edit the result
     * without changing stored state.
     */
    public synchronized JSONObject readConfig() {
        if (config == null) {
            config = loadConfig();
        }
        return new JSONObject(config.toString());
    }

    /**
     * Bundles every API view into one object; each nested call is reentrant on the same lock, so
     * the snapshot is consistent.
     */
    public synchronized JSONObject workbenchSettingsForApi() {
        ensureLoaded();
        JSONObject result = new JSONObject();
        result.put("configPath", configPath != null ? configPath.toString() : "");
        result.put("runHistory", runHistoryForApi());
        result.put("workspaces", workspacesForApi());
        result.put("runtimeTargets", runtimeTargetsForApi());
        result.put("targetGroups", targetGroupsForApi());
        return result;
    }

    /**
     * Normalizes the stored section and writes it back into the cache without saving, then adds
     * the `~`-expanded storage path to a copy only. `resolvedLocalPath` therefore never reaches
     * the file.
     */
    public synchronized JSONObject runHistoryForApi() {
        ensureLoaded();
        JSONObject runHistory = normalizeRunHistory(config.optJSONObject("runHistory"));
        config.put("runHistory", runHistory);
        JSONObject result = new JSONObject(runHistory.toString());
        JSONObject storage = result.optJSONObject("storage");
        if (storage != null) {
            storage.put("resolvedLocalPath", runHistoryLocalPath().toString());
        }
        return result;
    }

    /**
     * Merges a partial payload: only keys present in it replace current values, and nested storage
     * keys are merged one by one. For example, `{"storage":{"type":"central"}}` keeps the current
     * `localPath` and retention.
     */
    public synchronized JSONObject updateRunHistory(JSONObject payload) throws IOException {
        ensureLoaded();
        JSONObject current = normalizeRunHistory(config.optJSONObject("runHistory"));
        JSONObject merged = new JSONObject(current.toString());
        JSONObject source = payload != null ? payload : new JSONObject();
        if (source.has("retentionDays")) {
            // A non-numeric value falls back to the current setting (or 30); normalization later
            // clamps it, so 5000 becomes 3650 and 0 triggers the batch or default fallback.
            merged.put("retentionDays", source.optInt("retentionDays", current.optInt("retentionDays", 30)));
        }
        JSONObject storage = source.optJSONObject("storage");
        if (storage != null) {
            JSONObject storageResult = merged.optJSONObject("storage") != null
                    ? new JSONObject(merged.optJSONObject("storage").toString())
                    : new JSONObject();
            if (storage.has("type")) {
                storageResult.put("type", storage.optString("type", "local-file"));
            }
            if (storage.has("localPath")) {
                storageResult.put("localPath", storage.optString("localPath", DEFAULT_RUN_HISTORY_PATH));
            }
            merged.put("storage", storageResult);
        }
        // Normalizing again rejects unknown storage types and fills blanks before the section is
        // stored and persisted.
        JSONObject normalized = normalizeRunHistory(merged);
        config.put("runHistory", normalized);
        save();
        return runHistoryForApi();
    }

    /**
     * Resolves the configured run-history directory, expanding a leading `~` to the user's home.
     * With no storage section, `~/.soltenix/workbench/runs` is used.
     */
    public synchronized Path runHistoryLocalPath() {
        ensureLoaded();
        JSONObject runHistory = normalizeRunHistory(config.optJSONObject("runHistory"));
        JSONObject storage = runHistory.optJSONObject("storage");
        String localPath = storage != null ? storage.optString("localPath", DEFAULT_RUN_HISTORY_PATH) : DEFAULT_RUN_HISTORY_PATH;
        return Paths.get(expandHomeDirectory(localPath));
    }

    /**
     * Lists only enabled workspaces; entries that are not objects or have `enabled` false are left
     * out.
     */
    public synchronized JSONArray workspacesForApi() {
        ensureLoaded();
        JSONArray result = new JSONArray();
        JSONArray workspaces = config.optJSONArray("workspaces");
        if (workspaces == null) {
            return result;
        }
        for (int i = 0; i < workspaces.length(); i++) {
            JSONObject workspace = workspaceForApi(workspaces.optJSONObject(i));
            if (workspace != null) {
                result.put(workspace);
            }
        }
        return result;
    }

    public synchronized String defaultWorkspaceId() {
        ensureLoaded();
        // A blank stored value falls back to `personal`.
        return firstNonEmpty(config.optString("defaultWorkspaceId", ""), DEFAULT_WORKSPACE_ID);
    }

    /**
     * A null or blank id resolves to the default workspace; an unknown or disabled workspace
     * yields null.
     */
    public synchronized JSONObject workspaceForApi(String workspaceId) {
        ensureLoaded();
        return workspaceForApi(findWorkspace(workspaceId));
    }

    /**
     * Inserts or replaces a workspace by its sanitized id, then saves. The built-in flag of an
     * existing entry is kept even when the payload omits it. Throws IllegalArgumentException when
     * the payload has no path.
     */
    public synchronized JSONObject upsertWorkspace(JSONObject payload) throws IOException {
        ensureLoaded();
        JSONObject workspace = normalizeWorkspace(payload);
        JSONArray workspaces = config.optJSONArray("workspaces");
        if (workspaces == null) {
            workspaces = new JSONArray();
            config.put("workspaces", workspaces);
        }
        String workspaceId = workspace.optString("workspaceId", "");
        int index = -1;
        for (int i = 0; i < workspaces.length(); i++) {
            JSONObject item = workspaces.optJSONObject(i);
            if (item != null && workspaceId.equals(item.optString("workspaceId", ""))) {
                index = i;
                if (item.optBoolean("builtin", false)) {
                    workspace.put("builtin", true);
                }
                break;
            }
        }
        if (index >= 0) {
            // With an index below the array length, `JSONArray.put(int, Object)` overwrites the
            // element, so the entry keeps its position.
            workspaces.put(index, workspace);
        } else {
            workspaces.put(workspace);
        }
        // Only sets the default when none is configured; an existing default is left untouched.
        if (config.optString("defaultWorkspaceId", "").trim().isEmpty()) {
            config.put("defaultWorkspaceId", workspaceId);
        }
        save();
        return workspaceForApi(workspace);
    }

    /**
     * Changes the default only for a configured workspace; a blank id resolves to the current
     * default, so that call just re-saves it. The workspace may be disabled, in which case the
     * returned view is null.
     */
    public synchronized JSONObject setDefaultWorkspace(String workspaceId) throws IOException {
        ensureLoaded();
        JSONObject workspace = findWorkspace(workspaceId);
        if (workspace == null) {
            throw new IllegalArgumentException("Workspace is not configured: " + workspaceId);
        }
        config.put("defaultWorkspaceId", workspace.optString("workspaceId", DEFAULT_WORKSPACE_ID));
        save();
        return workspaceForApi(workspace);
    }

    /**
     * Returns true only if an entry matched and was removed, and saves only in that case. Deleting
     * the built-in workspace throws before the cache changes, because the filtered copy is built
     * in a separate array.
     */
    public synchronized boolean deleteWorkspace(String workspaceId) throws IOException {
        ensureLoaded();
        if (workspaceId == null || workspaceId.trim().isEmpty()) {
            return false;
        }
        JSONArray workspaces = config.optJSONArray("workspaces");
        if (workspaces == null) {
            return false;
        }
        JSONArray next = new JSONArray();
        boolean removed = false;
        String removedId = workspaceId.trim();
        for (int i = 0; i < workspaces.length(); i++) {
            JSONObject workspace = workspaces.optJSONObject(i);
            if (workspace != null && removedId.equals(workspace.optString("workspaceId", ""))) {
                if (workspace.optBoolean("builtin", false)) {
                    throw new IllegalArgumentException("The built-in workspace cannot be deleted.");
                }
                removed = true;
                continue;
            }
            next.put(workspace);
        }
        if (removed) {
            config.put("workspaces", next);
            // Removing the default workspace moves the default back to the built-in one, so the
            // default never names a deleted entry.
            if (removedId.equals(config.optString("defaultWorkspaceId", ""))) {
                config.put("defaultWorkspaceId", DEFAULT_WORKSPACE_ID);
            }
            save();
        }
        return removed;
    }

    /**
     * Lists enabled targets as API views, without tokens; disabled or non-object entries are
     * skipped.
     */
    public synchronized JSONArray runtimeTargetsForApi() {
        ensureLoaded();
        JSONArray result = new JSONArray();
        JSONArray targets = config.optJSONArray("runtimeTargets");
        if (targets == null) {
            return result;
        }
        for (int i = 0; i < targets.length(); i++) {
            JSONObject target = targetForApi(targets.optJSONObject(i));
            if (target != null) {
                result.put(target);
            }
        }
        return result;
    }

    /**
     * Returns a copy of every stored group, unfiltered, because groups have no `enabled` flag.
     */
    public synchronized JSONArray targetGroupsForApi() {
        ensureLoaded();
        JSONArray groups = config.optJSONArray("targetGroups");
        return groups == null ? new JSONArray() : new JSONArray(groups.toString());
    }

    /**
     * Finds the groups whose `targetIds` contain the trimmed id by exact string match; the
     * returned ids keep the stored order.
     */
    public synchronized JSONArray targetGroupIdsForTarget(String targetId) {
        ensureLoaded();
        JSONArray result = new JSONArray();
        if (targetId == null || targetId.trim().isEmpty()) {
            return result;
        }
        String normalizedTargetId = targetId.trim();
        JSONArray groups = config.optJSONArray("targetGroups");
        if (groups == null) {
            return result;
        }
        for (int i = 0; i < groups.length(); i++) {
            JSONObject group = groups.optJSONObject(i);
            if (group == null) {
                continue;
            }
            JSONArray targetIds = group.optJSONArray("targetIds");
            if (containsString(targetIds, normalizedTargetId)) {
                result.put(group.optString("groupId", ""));
            }
        }
        return result;
    }

    public synchronized JSONObject runtimeTargetForApi(String targetId) {
        ensureLoaded();
        JSONObject target = findRuntimeTarget(targetId);
        return targetForApi(target);
    }

    /**
     * Maps a target id to its endpoint for callers that need an address. Null or blank input is
     * returned unchanged; an unknown or disabled target, or one without an endpoint, returns the
     * trimmed input itself.
     */
    public synchronized String runtimeEndpointOrId(String targetId) {
        if (targetId == null || targetId.trim().isEmpty()) {
            return targetId;
        }
        JSONObject target = runtimeTargetForApi(targetId.trim());
        if (target == null) {
            return targetId.trim();
        }
        String endpoint = target.optString("endpoint", "").trim();
        return endpoint.isEmpty() ? targetId.trim() : endpoint;
    }

    public synchronized JSONObject runtimeTargetForTransport(String targetOrEndpoint) {
        ensureLoaded();
        String requested = targetOrEndpoint != null ? targetOrEndpoint.trim() : "";
        JSONObject target = findRuntimeTarget(requested);
        if (target == null) {
            JSONObject direct = new JSONObject();
            direct.put("targetId", requested);
            direct.put("endpoint", requested);
            JSONObject transport = new JSONObject();
            transport.put("type", "http");
            transport.put("baseUrl", requested);
            direct.put("transport", transport);
            return direct;
        }
        return new JSONObject(target.toString());
    }

    /**
     * Inserts or replaces a target by sanitized id and saves. The payload replaces the whole
     * entry, so a token left out of an update is not carried over from the stored target.
     */
    public synchronized JSONObject upsertRuntimeTarget(JSONObject payload) throws IOException {
        ensureLoaded();
        JSONObject target = normalizeRuntimeTarget(payload);
        JSONArray targets = config.optJSONArray("runtimeTargets");
        if (targets == null) {
            targets = new JSONArray();
            config.put("runtimeTargets", targets);
        }
        String targetId = target.optString("targetId", "");
        int index = -1;
        for (int i = 0; i < targets.length(); i++) {
            JSONObject item = targets.optJSONObject(i);
            if (item != null && targetId.equals(item.optString("targetId", ""))) {
                index = i;
                break;
            }
        }
        if (index >= 0) {
            targets.put(index, target);
        } else {
            targets.put(target);
        }
        save();
        return targetForApi(target);
    }

    /**
     * Looks up the existing group by the raw payload id, so fields missing from the payload (name,
     * description, members) are inherited from it. Replacement then matches on the sanitized id.
     */
    public synchronized JSONObject upsertTargetGroup(JSONObject payload) throws IOException {
        ensureLoaded();
        JSONObject existing = findTargetGroup(payload != null ? payload.optString("groupId", "") : "");
        JSONObject group = normalizeTargetGroup(payload, existing);
        JSONArray groups = config.optJSONArray("targetGroups");
        if (groups == null) {
            groups = new JSONArray();
            config.put("targetGroups", groups);
        }
        String groupId = group.optString("groupId", "");
        int index = -1;
        for (int i = 0; i < groups.length(); i++) {
            JSONObject item = groups.optJSONObject(i);
            if (item != null && groupId.equals(item.optString("groupId", ""))) {
                index = i;
                break;
            }
        }
        if (index >= 0) {
            groups.put(index, group);
        } else {
            groups.put(group);
        }
        save();
        return new JSONObject(group.toString());
    }

    /**
     * Sets the target's membership across all groups: it is added to every listed group and
     * removed from every other one, then all groups are saved. Ids that match no group are
     * ignored, and the target itself need not exist.
     */
    public synchronized JSONArray setRuntimeTargetGroups(String targetId, JSONArray groupIds) throws IOException {
        ensureLoaded();
        if (targetId == null || targetId.trim().isEmpty()) {
            throw new IllegalArgumentException("Runtime target id is required.");
        }
        String normalizedTargetId = targetId.trim();
        JSONArray groups = config.optJSONArray("targetGroups");
        if (groups == null) {
            groups = new JSONArray();
            config.put("targetGroups", groups);
        }
        Set<String> selected = stringSet(groupIds);
        for (int i = 0; i < groups.length(); i++) {
            JSONObject group = groups.optJSONObject(i);
            if (group == null) {
                continue;
            }
            String groupId = group.optString("groupId", "");
            Set<String> targetIds = stringSet(group.optJSONArray("targetIds"));
            if (selected.contains(groupId)) {
                targetIds.add(normalizedTargetId);
            } else {
                targetIds.remove(normalizedTargetId);
            }
            // Rewriting through the set also trims and de-duplicates each group's existing
            // members.
            group.put("targetIds", stringArray(targetIds));
        }
        save();
        return targetGroupsForApi();
    }

    /**
     * Deletes by trimmed id and also removes that id from every group, so no group keeps a
     * dangling member; saves only when something was removed.
     */
    public synchronized boolean deleteRuntimeTarget(String targetId) throws IOException {
        ensureLoaded();
        if (targetId == null || targetId.trim().isEmpty()) {
            return false;
        }
        JSONArray targets = config.optJSONArray("runtimeTargets");
        if (targets == null) {
            return false;
        }
        JSONArray next = new JSONArray();
        boolean removed = false;
        for (int i = 0; i < targets.length(); i++) {
            JSONObject target = targets.optJSONObject(i);
            if (target != null && targetId.trim().equals(target.optString("targetId", ""))) {
                removed = true;
                continue;
            }
            next.put(target);
        }
        if (removed) {
            config.put("runtimeTargets", next);
            removeDeletedTargetFromGroups(targetId.trim());
            save();
        }
        return removed;
    }

    /**
     * Any read or parse failure is printed to standard output and the defaults are used; a later
     * `save()` then fails instead of writing the defaults over the file.
     */
    private JSONObject loadConfig() {
        if (configPath != null && Files.isRegularFile(configPath)) {
            try {
                return normalizeConfig(new JSONObject(Files.readString(configPath, StandardCharsets.UTF_8)));
            } catch (Exception exception) {
                loadFailed = true;
                System.out.println("Failed to read Workbench config, using defaults: " + exception.getMessage());
            }
        }
        return defaultConfig();
    }

    /**
     * Writes the whole cached document as JSON indented by two spaces, followed by the platform
     * line separator. Missing parent directories are created first, and an IOException reaches the
     * mutator's caller after the cache has already changed. A file that could not be read is
     * never overwritten.
     */
    private void save() throws IOException {
        if (configPath == null) {
            return;
        }
        if (loadFailed) {
            throw new IOException("Workbench config " + configPath + " could not be read, so it is left unchanged");
        }
        Path parent = configPath.getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
        Files.writeString(configPath, config.toString(2) + System.lineSeparator(), StandardCharsets.UTF_8);
    }

    /**
     * Every public method calls this before touching `config`, and the private helpers assume it
     * has run.
     */
    private void ensureLoaded() {
        if (config == null) {
            config = loadConfig();
        }
    }

    /**
     * Builds the starting document: the built-in workspace as default, empty target and group
     * lists, batch settings with 30-day trace retention, and default run history.
     */
    private JSONObject defaultConfig() {
        JSONObject result = new JSONObject();
        result.put("version", 1);
        result.put("defaultWorkspaceId", DEFAULT_WORKSPACE_ID);
        JSONArray workspaces = new JSONArray();
        workspaces.put(defaultWorkspace());
        result.put("workspaces", workspaces);
        result.put("runtimeTargets", new JSONArray());
        result.put("targetGroups", new JSONArray());
        JSONObject batch = new JSONObject();
        batch.put("failurePolicy", "continue");
        batch.put("collectTraceByDefault", true);
        batch.put("traceRetentionDays", 30);
        result.put("batchExecution", batch);
        result.put("runHistory", defaultRunHistory());
        return result;
    }

    /**
     * Works on a copy, keeps unknown top-level keys, and fills only the missing sections, so
     * hand-edited extras survive a save.
     */
    private JSONObject normalizeConfig(JSONObject source) {
        JSONObject result = source == null ? new JSONObject() : new JSONObject(source.toString());
        result.put("version", result.optInt("version", 1));
        JSONArray workspaces = result.optJSONArray("workspaces");
        if (workspaces == null) {
            workspaces = new JSONArray();
            result.put("workspaces", workspaces);
        }
        ensureDefaultWorkspace(workspaces);
        if (result.optString("defaultWorkspaceId", "").trim().isEmpty()) {
            result.put("defaultWorkspaceId", DEFAULT_WORKSPACE_ID);
        }
        if (result.optJSONArray("runtimeTargets") == null) {
            result.put("runtimeTargets", new JSONArray());
        }
        if (result.optJSONArray("targetGroups") == null) {
            result.put("targetGroups", new JSONArray());
        }
        if (result.optJSONObject("batchExecution") == null) {
            result.put("batchExecution", defaultConfig().getJSONObject("batchExecution"));
        }
        // During the first load `config` is still null, so a missing or non-positive retention
        // here falls back to 30 and not to the file's batch setting.
        result.put("runHistory", normalizeRunHistory(result.optJSONObject("runHistory")));
        return result;
    }

    private JSONObject defaultRunHistory() {
        JSONObject storage = new JSONObject();
        storage.put("type", "local-file");
        storage.put("localPath", DEFAULT_RUN_HISTORY_PATH);
        JSONObject result = new JSONObject();
        result.put("retentionDays", 30);
        result.put("storage", storage);
        return result;
    }

    /**
     * Returns a new object holding only `retentionDays` and `storage`, so any other run-history
     * keys are dropped. Storage keeps its extra keys, the type is forced to `local-file` or
     * `central`, and retention is clamped to 1–3650 days.
     */
    private JSONObject normalizeRunHistory(JSONObject source) {
        JSONObject result = source == null ? new JSONObject() : new JSONObject(source.toString());
        JSONObject storage = result.optJSONObject("storage");
        storage = storage == null ? new JSONObject() : new JSONObject(storage.toString());
        String type = firstNonEmpty(storage.optString("type", ""), "local-file");
        if (!"local-file".equals(type) && !"central".equals(type)) {
            type = "local-file";
        }
        storage.put("type", type);
        storage.put("localPath", firstNonEmpty(storage.optString("localPath", ""), DEFAULT_RUN_HISTORY_PATH));
        int retentionDays = result.optInt("retentionDays", -1);
        if (retentionDays < 1) {
            // A missing or non-positive value uses the batch trace retention when the cache is
            // loaded, otherwise 30.
            JSONObject batch = config != null ? config.optJSONObject("batchExecution") : null;
            retentionDays = batch != null ? batch.optInt("traceRetentionDays", 30) : 30;
        }
        retentionDays = Math.max(1, Math.min(3650, retentionDays));
        JSONObject normalized = new JSONObject();
        normalized.put("retentionDays", retentionDays);
        normalized.put("storage", storage);
        return normalized;
    }

    /**
     * Builds a stored workspace from a payload that gives `path` or `rootPath`, and throws when
     * both are blank. The id is sanitized, while the display name falls back to the unsanitized
     * id. Example: path `~/Projects/My App` with no id becomes `workspace-My-App`.
     */
    private JSONObject normalizeWorkspace(JSONObject payload) {
        JSONObject source = payload == null ? new JSONObject() : payload;
        String path = firstNonEmpty(source.optString("path", ""), source.optString("rootPath", ""));
        if (path.isEmpty()) {
            throw new IllegalArgumentException("Workspace path is required.");
        }
        String workspaceId = firstNonEmpty(source.optString("workspaceId", ""), makeWorkspaceId(path));
        JSONObject workspace = new JSONObject();
        workspace.put("workspaceId", sanitizeWorkspaceId(workspaceId));
        workspace.put("displayName", firstNonEmpty(source.optString("displayName", ""), source.optString("name", ""), workspaceId));
        workspace.put("path", path);
        workspace.put("kind", firstNonEmpty(source.optString("kind", ""), "local"));
        workspace.put("builtin", source.optBoolean("builtin", false));
        workspace.put("enabled", source.optBoolean("enabled", true));
        return workspace;
    }

    /**
     * Returns null for a missing or disabled workspace. The view adds the home-expanded
     * `resolvedPath`, whether it is the current default, and its source.
     */
    private JSONObject workspaceForApi(JSONObject workspace) {
        if (workspace == null || !workspace.optBoolean("enabled", true)) {
            return null;
        }
        String path = workspace.optString("path", "");
        JSONObject result = new JSONObject();
        result.put("workspaceId", workspace.optString("workspaceId", ""));
        result.put("displayName", workspace.optString("displayName", workspace.optString("workspaceId", "")));
        result.put("kind", workspace.optString("kind", "local"));
        result.put("path", path);
        result.put("resolvedPath", expandHomeDirectory(path));
        result.put("builtin", workspace.optBoolean("builtin", false));
        result.put("isDefault", workspace.optString("workspaceId", "").equals(defaultWorkspaceId()));
        result.put("source", workspace.optBoolean("builtin", false) ? "builtin" : "config");
        return result;
    }

    /**
     * Returns the live stored object, not a copy; a null or blank id means the current default.
     */
    private JSONObject findWorkspace(String workspaceId) {
        String normalized = workspaceId == null || workspaceId.trim().isEmpty() ? defaultWorkspaceId() : workspaceId.trim();
        JSONArray workspaces = config.optJSONArray("workspaces");
        if (workspaces == null) {
            return null;
        }
        for (int i = 0; i < workspaces.length(); i++) {
            JSONObject workspace = workspaces.optJSONObject(i);
            if (workspace != null && normalized.equals(workspace.optString("workspaceId", ""))) {
                return workspace;
            }
        }
        return null;
    }

    /**
     * Completes the built-in entry in place: blank fields get defaults, and `builtin` is forced to
     * true. If no entry has that id, `defaultWorkspace()` is inserted at index 0, ahead of the
     * entries already there.
     */
    private void ensureDefaultWorkspace(JSONArray workspaces) {
        for (int i = 0; i < workspaces.length(); i++) {
            JSONObject workspace = workspaces.optJSONObject(i);
            if (workspace != null && DEFAULT_WORKSPACE_ID.equals(workspace.optString("workspaceId", ""))) {
                workspace.put("displayName", firstNonEmpty(workspace.optString("displayName", ""), "My Workspace"));
                workspace.put("path", firstNonEmpty(workspace.optString("path", ""), DEFAULT_WORKSPACE_PATH));
                workspace.put("kind", firstNonEmpty(workspace.optString("kind", ""), "local"));
                workspace.put("builtin", true);
                workspace.put("enabled", workspace.optBoolean("enabled", true));
                return;
            }
        }
        for (int i = workspaces.length(); i > 0; i--) {
            workspaces.put(i, workspaces.opt(i - 1));
        }
        workspaces.put(0, defaultWorkspace());
    }

    private JSONObject defaultWorkspace() {
        JSONObject workspace = new JSONObject();
        workspace.put("workspaceId", DEFAULT_WORKSPACE_ID);
        workspace.put("displayName", "My Workspace");
        workspace.put("kind", "local");
        workspace.put("path", DEFAULT_WORKSPACE_PATH);
        workspace.put("builtin", true);
        workspace.put("enabled", true);
        return workspace;
    }

    /**
     * Derives an id from the last path element after `~` expansion. An invalid path is logged at
     * FINE and the raw path is used instead, with `workspace` as the last fallback. Example:
     * `/data/apps/` has file name `apps`, giving `workspace-apps`.
     */
    private String makeWorkspaceId(String path) {
        String value = "";
        try {
            Path workspacePath = Paths.get(expandHomeDirectory(path));
            value = workspacePath.getFileName() == null ? "" : workspacePath.getFileName().toString();
        } catch (Exception ignored) {
            Logger.getLogger("WorkbenchConfigStore")
                    .log(Level.FINE, "Failure: {0}", FailureDiagnostics.describe(ignored));
        }
        value = firstNonEmpty(value, path, "workspace");
        return "workspace-" + sanitizeWorkspaceId(value);
    }

    /**
     * Turns each run of characters outside letters, digits, `_`, `.` and `-` into one dash and
     * strips dashes at both ends. Example: ` my app! ` becomes `my-app`; an empty result becomes
     * `workspace`.
     */
    private String sanitizeWorkspaceId(String value) {
        String result = value == null ? "" : value.trim().replaceAll("[^A-Za-z0-9_.-]+", "-");
        result = result.replaceAll("^-+|-+$", "");
        return result.isEmpty() ? "workspace" : result;
    }

    /**
     * Builds a stored target from a payload whose endpoint comes from `endpoint`, `baseUrl` or
     * `transport.baseUrl`, in that order, with trailing slashes trimmed. It throws when none is
     * given. `kind` is always `remote`, and extra transport keys are kept.
     */
    private JSONObject normalizeRuntimeTarget(JSONObject payload) {
        JSONObject source = payload == null ? new JSONObject() : payload;
        String endpoint = firstNonEmpty(
                source.optString("endpoint", ""),
                source.optString("baseUrl", ""),
                source.optJSONObject("transport") != null ? source.optJSONObject("transport").optString("baseUrl", "") : "");
        endpoint = trimTrailingSlash(endpoint);
        if (endpoint.isEmpty()) {
            throw new IllegalArgumentException("Runtime target endpoint is required.");
        }
        String targetId = firstNonEmpty(source.optString("targetId", ""), makeTargetId(endpoint));
        JSONObject target = new JSONObject();
        target.put("targetId", sanitizeTargetId(targetId));
        target.put("displayName", firstNonEmpty(source.optString("displayName", ""), source.optString("name", ""), endpoint));
        target.put("enabled", source.optBoolean("enabled", true));
        target.put("platform", firstNonEmpty(source.optString("platform", ""), "desktop"));
        target.put("kind", "remote");
        JSONObject transport = source.optJSONObject("transport") != null
                ? new JSONObject(source.optJSONObject("transport").toString())
                : new JSONObject();
        transport.put("type", firstNonEmpty(transport.optString("type", ""), "http"));
        transport.put("baseUrl", endpoint);
        // Accepts a token under either name at the top level or in the transport, stores it only
        // as `apiToken`, and removes both keys when none is given.
        String apiToken = firstNonEmpty(
                source.optString("apiToken", ""),
                source.optString("token", ""),
                transport.optString("apiToken", ""),
                transport.optString("token", ""));
        if (!apiToken.isEmpty()) {
            transport.put("apiToken", apiToken);
            transport.remove("token");
        } else {
            transport.remove("apiToken");
            transport.remove("token");
        }
        target.put("transport", transport);
        target.put("capabilities", copyArray(source.optJSONArray("capabilities"), defaultRemoteCapabilities()));
        target.put("tags", copyArray(source.optJSONArray("tags"), new JSONArray()));
        target.put("variables", source.optJSONObject("variables") != null
                ? new JSONObject(source.optJSONObject("variables").toString())
                : new JSONObject());
        return target;
    }

    /**
     * Returns null for a missing or disabled target. The view reports only whether a token is set
     * (`authConfigured`), never the token. Health is always `unknown` because no check is made
     * here.
     */
    private JSONObject targetForApi(JSONObject target) {
        if (target == null || !target.optBoolean("enabled", true)) {
            return null;
        }
        JSONObject transport = target.optJSONObject("transport");
        String endpoint = transport != null ? transport.optString("baseUrl", "") : "";
        JSONObject result = new JSONObject();
        result.put("targetId", target.optString("targetId", ""));
        result.put("displayName", target.optString("displayName", target.optString("targetId", "")));
        result.put("kind", target.optString("kind", "remote"));
        result.put("platform", target.optString("platform", "desktop"));
        result.put("transport", transport != null ? transport.optString("type", "http") : "http");
        result.put("endpoint", endpoint);
        result.put("authConfigured", transport != null && !transport.optString("apiToken", "").trim().isEmpty());
        result.put("capabilities", copyArray(target.optJSONArray("capabilities"), new JSONArray()));
        result.put("tags", copyArray(target.optJSONArray("tags"), new JSONArray()));
        result.put("variables", target.optJSONObject("variables") != null
                ? new JSONObject(target.optJSONObject("variables").toString())
                : new JSONObject());
        result.put("source", "config");
        result.put("health", "unknown");
        return result;
    }

    /**
     * Merges a group payload with its existing entry. A display name is required from either one,
     * and `targetIds` are trimmed, blanks dropped and duplicates removed in first-seen order.
     */
    private JSONObject normalizeTargetGroup(JSONObject payload, JSONObject existing) {
        JSONObject source = payload == null ? new JSONObject() : payload;
        String displayName = firstNonEmpty(source.optString("displayName", ""), source.optString("name", ""), existing != null ? existing.optString("displayName", "") : "");
        if (displayName.isEmpty()) {
            throw new IllegalArgumentException("Device group name is required.");
        }
        String groupId = firstNonEmpty(source.optString("groupId", ""), existing != null ? existing.optString("groupId", "") : "", makeGroupId(displayName));
        JSONObject result = new JSONObject();
        result.put("groupId", sanitizeGroupId(groupId));
        result.put("displayName", displayName);
        result.put("description", firstNonEmpty(source.optString("description", ""), existing != null ? existing.optString("description", "") : ""));
        JSONArray targetIds = source.optJSONArray("targetIds");
        if (targetIds == null && existing != null) {
            targetIds = existing.optJSONArray("targetIds");
        }
        result.put("targetIds", stringArray(stringSet(targetIds)));
        return result;
    }

    private JSONObject findRuntimeTarget(String targetIdOrEndpoint) {
        if (targetIdOrEndpoint == null || targetIdOrEndpoint.trim().isEmpty()) {
            return null;
        }
        JSONArray targets = config.optJSONArray("runtimeTargets");
        if (targets == null) {
            return null;
        }
        String normalized = targetIdOrEndpoint.trim();
        for (int i = 0; i < targets.length(); i++) {
            JSONObject target = targets.optJSONObject(i);
            if (target == null) {
                continue;
            }
            JSONObject transport = target.optJSONObject("transport");
            String endpoint = transport != null ? trimTrailingSlash(transport.optString("baseUrl", "")) : "";
            if (normalized.equals(target.optString("targetId", "")) || normalized.equals(endpoint)) {
                return target;
            }
        }
        return null;
    }

    /**
     * Returns the live stored group whose id equals the trimmed argument, or null for a blank or
     * unknown id.
     */
    private JSONObject findTargetGroup(String groupId) {
        if (groupId == null || groupId.trim().isEmpty()) {
            return null;
        }
        JSONArray groups = config.optJSONArray("targetGroups");
        if (groups == null) {
            return null;
        }
        String normalized = groupId.trim();
        for (int i = 0; i < groups.length(); i++) {
            JSONObject group = groups.optJSONObject(i);
            if (group != null && normalized.equals(group.optString("groupId", ""))) {
                return group;
            }
        }
        return null;
    }

    /**
     * Rebuilds each group's member list without the given id. Non-string members are rewritten as
     * strings by `optString`.
     */
    private void removeDeletedTargetFromGroups(String targetId) {
        JSONArray groups = config.optJSONArray("targetGroups");
        if (groups == null) {
            return;
        }
        for (int i = 0; i < groups.length(); i++) {
            JSONObject group = groups.optJSONObject(i);
            if (group == null) {
                continue;
            }
            JSONArray targetIds = group.optJSONArray("targetIds");
            if (targetIds == null) {
                continue;
            }
            JSONArray next = new JSONArray();
            for (int j = 0; j < targetIds.length(); j++) {
                String item = targetIds.optString(j, "");
                if (!targetId.equals(item)) {
                    next.put(item);
                }
            }
            group.put("targetIds", next);
        }
    }

    /**
     * Targets created without capabilities get just `trace`.
     */
    private JSONArray defaultRemoteCapabilities() {
        JSONArray capabilities = new JSONArray();
        capabilities.put("trace");
        return capabilities;
    }

    /**
     * Copies by re-serializing, so stored arrays never share objects with payloads or API views;
     * `fallback` must not be null.
     */
    private JSONArray copyArray(JSONArray source, JSONArray fallback) {
        return source == null ? new JSONArray(fallback.toString()) : new JSONArray(source.toString());
    }

    private boolean containsString(JSONArray values, String target) {
        if (values == null || target == null) {
            return false;
        }
        for (int i = 0; i < values.length(); i++) {
            if (target.equals(values.optString(i, ""))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Keeps first-seen order with a LinkedHashSet, trims each entry, and drops blanks and repeats.
     * Null gives an empty set.
     */
    private Set<String> stringSet(JSONArray values) {
        Set<String> result = new LinkedHashSet<>();
        if (values == null) {
            return result;
        }
        for (int i = 0; i < values.length(); i++) {
            String value = values.optString(i, "").trim();
            if (!value.isEmpty()) {
                result.add(value);
            }
        }
        return result;
    }

    private JSONArray stringArray(Set<String> values) {
        JSONArray result = new JSONArray();
        if (values == null) {
            return result;
        }
        for (String value : values) {
            result.put(value);
        }
        return result;
    }

    /**
     * Example: `Lab Phones #2` gives `group-Lab-Phones-2`. A name with no letters or digits gets
     * the current epoch millis instead, so two such groups made in the same millisecond share an
     * id.
     */
    private String makeGroupId(String displayName) {
        String safe = displayName.replaceAll("[^A-Za-z0-9]+", "-").replaceAll("^-+|-+$", "");
        return "group-" + (safe.isEmpty() ? Long.toString(System.currentTimeMillis()) : safe);
    }

    private String makeTargetId(String endpoint) {
        String safe = endpoint.replaceFirst("^https?://", "").replaceAll("[^A-Za-z0-9]+", "-").replaceAll("^-+|-+$", "");
        return "remote-" + (safe.isEmpty() ? "target" : safe);
    }

    /**
     * Unlike workspace ids, leading and trailing dashes are kept here; only a blank result is
     * replaced.
     */
    private String sanitizeTargetId(String value) {
        String result = value == null ? "" : value.trim().replaceAll("[^A-Za-z0-9_.-]+", "-");
        return result.isEmpty() ? "remote-target" : result;
    }

    private String sanitizeGroupId(String value) {
        String result = value == null ? "" : value.trim().replaceAll("[^A-Za-z0-9_.-]+", "-");
        return result.isEmpty() ? "device-group" : result;
    }

    private String trimTrailingSlash(String value) {
        String result = value == null ? "" : value.trim();
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    /**
     * Expands only a bare `~` or `~` followed by a slash or backslash, using the `user.home`
     * property. Forms like `~user/x` are returned as given.
     */
    private String expandHomeDirectory(String value) {
        String text = value == null ? "" : value.trim();
        if ("~".equals(text)) {
            return System.getProperty("user.home");
        }
        if (text.startsWith("~/") || text.startsWith("~\\")) {
            return Paths.get(System.getProperty("user.home"), text.substring(2)).toString();
        }
        return text;
    }

    /**
     * Returns the first value that is not blank, trimmed, or an empty string when there is none;
     * callers rely on it never returning null.
     */
    private String firstNonEmpty(String... values) {
        if (values == null) {
            return "";
        }
        for (String value : values) {
            if (value != null && !value.trim().isEmpty()) {
                return value.trim();
            }
        }
        return "";
    }
}
