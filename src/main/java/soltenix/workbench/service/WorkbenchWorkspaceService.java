/*
 * Manages workspaces listed in a config store: it reports each workspace with a count of its
 * applications, lists and summarises the applications in one workspace, resolves an application's
 * directory, and creates or imports applications. An application is any direct subdirectory of the
 * workspace root that holds a regular file named app.json. Every entry point first looks up the
 * workspace through requireWorkspace and derives its root directory with workspacePath. Summaries
 * are built by running the shared analyzer over the application directory, so listing, creating
 * and importing all return the same JSON shape.
 */
package soltenix.workbench.service;

import soltenix.interfaces.util.FailureDiagnostics;
import soltenix.workbench.core.WorkbenchApplicationAnalyzer;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Workspace management: lists configured workspaces and their applications, and creates
 * or imports applications into a workspace.
 *
 * <p>Application-document semantics are delegated to the {@link WorkbenchApplicationAnalyzer}.</p>
 */
final class WorkbenchWorkspaceService {
    /**
     * Formats app.json modification times in UTC for the updatedAt field of each summary.
     */
    private static final DateTimeFormatter ISO_FORMATTER =
            DateTimeFormatter.ISO_OFFSET_DATE_TIME.withZone(ZoneOffset.UTC);

    private final WorkbenchConfigStore configStore;
    private final WorkbenchApplicationAnalyzer analyzer;
    /**
     * Built in the constructor from the same analyzer, so imported documents are checked by the
     * same analyzer that later produces their summaries.
     */
    private final ApplicationPackageImporter packageImporter;

    /**
     * Both collaborators are required; a null fails at construction with IllegalArgumentException
     * rather than later during a request.
     */
    WorkbenchWorkspaceService(WorkbenchConfigStore configStore, WorkbenchApplicationAnalyzer analyzer) {
        if (configStore == null) {
            throw new IllegalArgumentException("Workbench config store is required");
        }
        if (analyzer == null) {
            throw new IllegalArgumentException("Workbench application analyzer is required");
        }
        this.configStore = configStore;
        this.analyzer = analyzer;
        this.packageImporter = new ApplicationPackageImporter(analyzer);
    }

    JSONObject listWorkspaces(String localeTag) {
        JSONArray workspaces = configStore.workspacesForApi();
        for (int i = 0; i < workspaces.length(); i++) {
            JSONObject workspace = workspaces.optJSONObject(i);
            if (workspace != null) {
                // Adds the count directly to the workspace JSON object returned by the config
                // store, using the same app.json test as listApplications.
                workspace.put("applicationCount", countApplications(workspace));
            }
        }
        JSONObject result = new JSONObject();
        result.put("defaultWorkspaceId", configStore.defaultWorkspaceId());
        result.put("configPath", configStore.configPath().toString());
        result.put("workspaces", workspaces);
        return result;
    }

    JSONObject listApplications(String workspaceId, String localeTag) {
        JSONObject workspace = requireWorkspace(workspaceId);
        Path workspaceRoot = workspacePath(workspace);
        JSONArray applications = new JSONArray();
        JSONArray issues = new JSONArray();
        // Only built-in workspaces get their missing directory created on demand; a configured
        // non-built-in workspace with no directory falls through to the not-found issue below.
        if (!Files.isDirectory(workspaceRoot) && workspace.optBoolean("builtin", false)) {
            try {
                Files.createDirectories(workspaceRoot);
            } catch (IOException | SecurityException e) {
                Logger.getLogger("WorkbenchWorkspaceService").log(Level.WARNING, "Failure: {0}", FailureDiagnostics.describe(e));
                issues.put(issue("WORKSPACE_DIRECTORY_CREATE_FAILED", "Failed to create built-in workspace directory: " + workspaceRoot + ". " + e.getMessage()));
                // Directory and scan failures are reported as entries in the issues array instead
                // of being thrown; only an unknown workspace id raises an exception.
                return applicationListResult(workspace, applications, issues);
            }
        }
        if (!Files.isDirectory(workspaceRoot)) {
            issues.put(issue("WORKSPACE_DIRECTORY_NOT_FOUND", "Workspace directory does not exist: " + workspaceRoot));
            return applicationListResult(workspace, applications, issues);
        }
        try (Stream<Path> stream = Files.list(workspaceRoot)) {
            List<Path> appDirs = new ArrayList<>();
            stream.filter(Files::isDirectory)
                  .filter(path -> Files.isRegularFile(path.resolve("app.json")))
                  .forEach(appDirs::add);
            // Sorts by lower-cased directory name with a fixed locale, so "Beta" and "alpha" list
            // as alpha, Beta regardless of the default locale.
            appDirs.sort(Comparator.comparing(path -> path.getFileName().toString().toLowerCase(Locale.US)));
            for (Path appDir : appDirs) {
                applications.put(applicationSummary(appDir, workspace, localeTag));
            }
        } catch (IOException e) {
            Logger.getLogger("WorkbenchWorkspaceService").log(Level.WARNING, "Failure: {0}", FailureDiagnostics.describe(e));
            issues.put(issue("WORKSPACE_SCAN_FAILED", "Failed to scan workspace: " + e.getMessage()));
        }
        return applicationListResult(workspace, applications, issues);
    }

    Path resolveApplicationPath(String workspaceId, String applicationId) {
        if (applicationId == null || applicationId.trim().isEmpty()) {
            throw new IllegalArgumentException("Application id is required.");
        }
        JSONObject workspace = requireWorkspace(workspaceId);
        // Normalising the root and the resolved path removes ".." segments before the containment
        // check below.
        Path root = workspacePath(workspace).toAbsolutePath().normalize();
        Path applicationPath = root.resolve(applicationId.trim()).normalize();
        // Rejects ids that leave the root, for example "../other" normalises to a sibling of the
        // root, and an absolute id such as "/tmp/x" replaces the root outright when resolved; both
        // fail startsWith.
        if (!applicationPath.startsWith(root)) {
            throw new IllegalArgumentException("Application path escapes workspace.");
        }
        if (!Files.isDirectory(applicationPath) || !Files.isRegularFile(applicationPath.resolve("app.json"))) {
            throw new IllegalArgumentException("Application is not available in workspace: " + applicationId);
        }
        return applicationPath;
    }

    JSONObject createApplication(String workspaceId, JSONObject request, String localeTag) throws IOException {
        JSONObject workspace = requireWorkspace(workspaceId);
        Path root = workspacePath(workspace).toAbsolutePath().normalize();
        Files.createDirectories(root);
        String requestedName = request == null ? "" : request.optString("applicationName", "");
        String requestedId = request == null ? "" : request.optString("applicationId", "");
        // The explicit id wins over the name, and "application" is used when both are blank. For
        // example a name of "My App!" with no id becomes "my-app".
        String applicationId = sanitizeApplicationId(firstNonEmpty(requestedId, requestedName, "application"));
        // Sanitising can still yield an empty id when the input has no allowed characters, for
        // example "!!!" becomes "-" and then "", so a random eight-character suffix is used
        // instead.
        if (applicationId.isEmpty()) {
            applicationId = "application-" + UUID.randomUUID().toString().substring(0, 8);
        }
        Path applicationDir = root.resolve(applicationId).normalize();
        if (!applicationDir.startsWith(root)) {
            throw new IllegalArgumentException("Application path escapes workspace.");
        }
        // Creation refuses to reuse any existing path, whether or not it holds an application.
        if (Files.exists(applicationDir)) {
            throw new IllegalArgumentException("Application directory already exists: " + applicationId);
        }

        // The display name falls back to the sanitised id when no name was given.
        String applicationName = firstNonEmpty(requestedName, applicationId);
        String description = request == null ? "" : request.optString("description", "");
        ApplicationDocument document = ApplicationSkeletonFactory.create(
                applicationId, applicationName, description, "workspace", true);
        document.writeTo(applicationDir);
        Files.createDirectories(applicationDir.resolve("templates"));
        return applicationSummary(applicationDir, workspace, localeTag);
    }

    /**
     * Imports an application archive into an existing workspace.
     *
     * <p>The imported document is written to a staging directory inside the workspace and
     * then moved into place, atomically where the file system supports it. Existing
     * application directories are never overwritten; the staging directory is removed
     * if the move does not happen.</p>
     */
    JSONObject importApplication(String workspaceId, InputStream archive, String localeTag) throws IOException {
        JSONObject workspace = requireWorkspace(workspaceId);
        Path root = workspacePath(workspace).toAbsolutePath().normalize();
        Files.createDirectories(root);
        ApplicationPackageImporter.Result imported = packageImporter.importArchive(archive, localeTag);
        String applicationId = imported.document().applicationId();
        Path applicationDir = root.resolve(applicationId).normalize();
        if (!applicationDir.startsWith(root)) {
            throw new ApplicationImportException(
                    "APPLICATION_ARCHIVE_INVALID", "Application path escapes workspace: " + applicationId);
        }
        if (Files.exists(applicationDir)) {
            throw new ApplicationAlreadyExistsException(applicationId);
        }
        // Staging inside the workspace root keeps source and target on the same file system, which
        // gives the atomic move a chance to succeed.
        Path staging = Files.createTempDirectory(root, ".soltenix-import-");
        boolean moved = false;
        try {
            imported.document().writeTo(staging);
            try {
                // The move is issued without REPLACE_EXISTING, so a directory that appeared at the
                // target after the existence check makes the move fail instead of being
                // overwritten.
                Files.move(staging, applicationDir, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                Logger.getLogger("WorkbenchWorkspaceService").log(Level.WARNING, "Failure: {0}", FailureDiagnostics.describe(e));
                // Falls back to a plain move when the file system cannot move atomically; it still
                // never replaces an existing target.
                Files.move(staging, applicationDir);
            }
            moved = true;
        } catch (FileAlreadyExistsException e) {
            Logger.getLogger("WorkbenchWorkspaceService").log(Level.WARNING, "Failure: {0}", FailureDiagnostics.describe(e));
            throw (ApplicationAlreadyExistsException) FailureDiagnostics.caused(new ApplicationAlreadyExistsException(applicationId), e);
        } finally {
            // moved is set only after a successful move, so a write failure, a failed move or an
            // exception all leave the staging tree to be deleted here.
            if (!moved) {
                deleteTree(staging);
            }
        }
        return applicationSummary(applicationDir, workspace, localeTag);
    }

    private JSONObject applicationSummary(Path appDir, JSONObject workspace, String localeTag) {
        JSONObject snapshot = analyzer.analyze(appDir, localeTag);
        JSONObject application = snapshot.optJSONObject("application");
        JSONObject validation = snapshot.optJSONObject("validation");
        // Prefers the application's own issueSummary; the validation summary is consulted only
        // when the snapshot has no application object at all, not when the application merely
        // lacks an issueSummary.
        JSONObject issueSummary = application != null
                ? application.optJSONObject("issueSummary")
                : validation != null ? validation.optJSONObject("summary") : null;
        int issueTotal = issueSummary != null ? issueSummary.optInt("total", 0) : 0;
        int errors = issueSummary != null ? issueSummary.optInt("errors", 0) : 0;
        int warnings = issueSummary != null ? issueSummary.optInt("warnings", 0) : 0;

        JSONObject json = new JSONObject();
        String directoryName = appDir.getFileName() == null ? "" : appDir.getFileName().toString();
        json.put("workspaceId", workspace.optString("workspaceId", ""));
        // applicationId is always the directory name, while declaredApplicationId carries the id
        // written inside the document, so the two can differ for a renamed directory.
        json.put("applicationId", directoryName);
        json.put("declaredApplicationId", application != null
                ? application.optString("applicationId", directoryName) : directoryName);
        json.put("applicationName", application != null
                ? application.optString("applicationName", directoryName) : directoryName);
        json.put("description", application != null ? application.optString("description", "") : "");
        json.put("version", application != null ? application.optString("version", "") : "");
        json.put("mainTemplateId", application != null
                ? application.optString("mainTemplateId", "__main__") : "__main__");
        json.put("rootPath", appDir.toString());
        json.put("directoryName", directoryName);
        json.put("templateCount", application != null ? application.optInt("templateCount", 0) : 0);
        json.put("operationCount", application != null ? application.optInt("operationCount", 0) : 0);
        json.put("issueSummary", issueSummary != null ? issueSummary
                : new JSONObject().put("errors", 0).put("warnings", 0).put("total", 0));
        // Errors take precedence over warnings, and a non-zero total with no counted errors or
        // warnings still reports "warning"; for example total 3, errors 0, warnings 0 gives
        // "warning".
        json.put("status", errors > 0 ? "error" : warnings > 0 ? "warning" : issueTotal > 0 ? "warning" : "ok");
        json.put("updatedAt", updatedAt(appDir));
        return json;
    }

    /**
     * Gives early returns and the normal return the same three-key shape, so callers always find
     * workspace, applications and issues.
     */
    private JSONObject applicationListResult(JSONObject workspace, JSONArray applications, JSONArray issues) {
        JSONObject result = new JSONObject();
        result.put("workspace", workspace);
        result.put("applications", applications);
        result.put("issues", issues);
        return result;
    }

    private int countApplications(JSONObject workspace) {
        Path root = workspacePath(workspace);
        if (!Files.isDirectory(root)) {
            return 0;
        }
        try (Stream<Path> stream = Files.list(root)) {
            return (int) stream.filter(Files::isDirectory)
                    .filter(path -> Files.isRegularFile(path.resolve("app.json")))
                    .count();
        } catch (IOException e) {
            Logger.getLogger("WorkbenchWorkspaceService").log(Level.WARNING, "Failure: {0}", FailureDiagnostics.describe(e));
            // An unreadable workspace counts as zero applications rather than failing the whole
            // workspace listing.
            return 0;
        }
    }

    private JSONObject requireWorkspace(String workspaceId) {
        // Throws IllegalArgumentException for unknown ids, which every public entry point relies
        // on before touching the file system.
        JSONObject workspace = configStore.workspaceForApi(workspaceId);
        if (workspace == null) {
            throw new IllegalArgumentException("Workspace is not configured: " + workspaceId);
        }
        return workspace;
    }

    private Path workspacePath(JSONObject workspace) {
        // resolvedPath wins over path; if both are absent the empty string resolves to the process
        // working directory.
        String path = workspace.optString("resolvedPath", workspace.optString("path", ""));
        return Paths.get(path).toAbsolutePath().normalize();
    }

    private String updatedAt(Path appDir) {
        try {
            FileTime modified = Files.getLastModifiedTime(appDir.resolve("app.json"));
            return ISO_FORMATTER.format(Instant.ofEpochMilli(modified.toMillis()));
        } catch (IOException e) {
            Logger.getLogger("WorkbenchWorkspaceService").log(Level.WARNING, "Failure: {0}", FailureDiagnostics.describe(e));
            // A missing or unreadable app.json leaves updatedAt as an empty string instead of
            // failing the summary.
            return "";
        }
    }

    private JSONObject issue(String code, String message) {
        JSONObject issue = new JSONObject();
        issue.put("code", code);
        issue.put("message", message);
        return issue;
    }

    // Best-effort cleanup of a directory tree; failures are only logged.
    private void deleteTree(Path root) {
        if (root == null || !Files.exists(root)) {
            return;
        }
        try (Stream<Path> paths = Files.walk(root)) {
            // Reverse ordering of the walked paths puts each child before its parent directory, so
            // directories are empty by the time they are deleted.
            paths.sorted(Comparator.reverseOrder()).forEach(path -> {
                try {
                    Files.deleteIfExists(path);
                } catch (IOException ignoredFailure) {
                    Logger.getLogger("WorkbenchWorkspaceService").log(Level.FINE, "Failure: {0}", FailureDiagnostics.describe(ignoredFailure));
                }
            });
        } catch (IOException ignoredWalkFailure) {
            Logger.getLogger("WorkbenchWorkspaceService").log(Level.FINE, "Failure: {0}", FailureDiagnostics.describe(ignoredWalkFailure));
        }
    }

    private String sanitizeApplicationId(String value) {
        // Lower-cases, collapses each run of characters outside a-z, 0-9, underscore, dot and
        // hyphen into one hyphen, then strips leading and trailing hyphens; dots survive, so
        // containment is still checked by the callers.
        return value == null ? "" : value.trim().toLowerCase(Locale.US)
                .replaceAll("[^a-z0-9_.-]+", "-")
                .replaceAll("^-+|-+$", "");
    }

    /**
     * Returns the first value that is non-blank after trimming, trimmed; a null array or all-blank
     * values give an empty string.
     */
    private String firstNonEmpty(String... values) {
        if (values == null) return "";
        for (String value : values) {
            if (value != null && !value.trim().isEmpty()) {
                return value.trim();
            }
        }
        return "";
    }
}
