/*
 * Keeps run history as folders under the configured run-history local path: <runId>/run.json,
 * report.json, trace.json and trace/<fileName> for each artifact file. The path and the storage
 * settings are read from the suppliers on every call, so a settings change applies at once.
 */
package soltenix.workbench.service;

import soltenix.interfaces.util.FailureDiagnostics;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;

/** File-backed run store at the configured location. */
final class ConfigurableWorkbenchRunStore implements WorkbenchRunStore {
    /**
     * An id is 1 to 120 letters, digits, underscores, dots or hyphens. Together with the
     * leading-dot check, this rules out ".", ".." and every other id that starts with a dot.
     */
    private static final String RUN_ID_PATTERN = "[A-Za-z0-9_.-]{1,120}";
    /**
     * Both suppliers are called on each use, so the folder and the storage type are never cached.
     */
    private final Supplier<Path> localPath;
    private final Supplier<JSONObject> storage;

    ConfigurableWorkbenchRunStore(Supplier<Path> localPath, Supplier<JSONObject> storage) {
        this.localPath = localPath;
        this.storage = storage;
    }

    @Override
    public synchronized void recordRun(JSONObject run) {
        String runId = run.optString("runId", "");
        // The id is checked before anything is written; a bad id throws IllegalArgumentException
        // and leaves the disk untouched.
        if (!runId.matches(RUN_ID_PATTERN) || runId.startsWith(".")) {
            throw new IllegalArgumentException("Invalid run id: " + runId);
        }
        // Copying through the text form means that removing report, trace and each artifact's
        // contentBase64 changes only this copy, never the caller's object.
        JSONObject record = new JSONObject(run.toString());
        JSONObject report = record.optJSONObject("report");
        JSONObject trace = record.optJSONObject("trace");
        record.remove("report");
        record.remove("trace");
        Path folder = localPath.get().resolve(runId);
        try {
            // Creating the trace subfolder also creates the run folder itself.
            Files.createDirectories(folder.resolve("trace"));
            JSONArray artifacts = trace == null ? null : trace.optJSONArray("artifacts");
            for (int i = 0; artifacts != null && i < artifacts.length(); i++) {
                JSONObject artifact = artifacts.getJSONObject(i);
                Path file = artifactPath(folder, artifact.optString("fileName", ""));
                // Each artifact's base64 content is written to trace/<fileName>; a missing
                // contentBase64 gives an empty file. An artifactPath rejection throws
                // IllegalArgumentException.
                Files.write(file, Base64.getDecoder().decode(artifact.optString("contentBase64", "")));
                // Only metadata stays in trace.json, and the bytes live in the separate file. A
                // missing contentType is stored as application/octet-stream.
                artifact.remove("contentBase64");
                artifact.put("contentType", artifact.optString("contentType", "application/octet-stream"));
            }
            record.put("hasReport", report != null).put("hasTrace", trace != null);
            write(folder.resolve("report.json"), report);
            write(folder.resolve("trace.json"), trace);
            // run.json is written last, and records() lists only folders with a readable run.json.
            // So a run appears in listings only once this write has happened.
            write(folder.resolve("run.json"), record);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public JSONObject storageInfo() {
        // Counting the runs reads every run.json under the local path.
        return storageInfo(records().size());
    }

    private JSONObject storageInfo(int runCount) {
        JSONObject configured = storage.get();
        return new JSONObject()
                .put("type", "configured")
                .put("storageType", configured == null ? "local-file" : configured.optString("type", "local-file"))
                .put("localPath", localPath.get().toString())
                .put("runCount", runCount);
    }

    @Override
    public synchronized int pruneExpired(int retentionDays) {
        // The retention period is at least one day, so 0 or a negative value acts as 1. With 7,
        // the limit is now minus seven days.
        Instant limit = Instant.now().minus(Duration.ofDays(Math.max(1, retentionDays)));
        int pruned = 0;
        for (JSONObject record : records()) {
            // The time used is finishedAt, or startedAt when finishedAt is missing. Unparsable
            // times count as now, so those runs are never pruned.
            if (finishedAt(record).isBefore(limit)) {
                deleteTree(localPath.get().resolve(record.getString("runId")));
                pruned++;
            }
        }
        return pruned;
    }

    @Override
    public JSONObject listRuns(JSONObject query) {
        // q is a case-insensitive substring search over the id, application, target, status and
        // kind text.
        String q = query.optString("q", "").toLowerCase(Locale.ROOT);
        List<JSONObject> records = records();
        List<JSONObject> matching = new ArrayList<>();
        for (JSONObject record : records) {
            // Each filter key present in the query must equal the record's value, ignoring case.
            // Keys that are absent from the query match everything.
            if (matches(record, query, "kind") && matches(record, query, "status")
                    && matches(record, query, "applicationId") && matches(record, query, "targetId")
                    && (q.isEmpty() || searchText(record).contains(q))) {
                matching.add(record);
            }
        }
        // Records are sorted by startedAt text in descending order, and records without startedAt
        // compare as "" and come last.
        matching.sort(Comparator.comparing((JSONObject record) -> record.optString("startedAt", "")).reversed());
        int offset = Math.max(0, query.optInt("offset", 0));
        int limit = Math.max(0, query.optInt("limit", 50));
        JSONArray runs = new JSONArray();
        // Offset and limit are clamped to at least 0. For example, offset 10 and limit 5 over 12
        // matches return indices 10 and 11, while total still reports 12.
        for (int i = offset; i < matching.size() && i < offset + limit; i++) {
            runs.put(matching.get(i));
        }
        return new JSONObject().put("runs", runs).put("total", matching.size())
                .put("limit", limit).put("offset", offset).put("storage", storageInfo(records.size()));
    }

    @Override
    public JSONObject getRun(String runId) {
        // An invalid id gives a null folder, so this returns null rather than throwing.
        return read(runFolder(runId), "run.json");
    }

    @Override
    public JSONObject getReport(String runId) {
        return read(runFolder(runId), "report.json");
    }

    @Override
    public JSONObject getTrace(String runId) {
        return read(runFolder(runId), "trace.json");
    }

    /** A file name that leaves the run's trace folder, such as "../run.json", is refused. */
    @Override
    public TraceArtifactFile getTraceArtifactFile(String runId, String fileName) {
        Path folder = runFolder(runId);
        // An artifact is served only for a run that has a trace.json.
        JSONObject trace = read(folder, "trace.json");
        if (trace == null) {
            return null;
        }
        Path file = artifactPath(folder, fileName);
        if (!Files.isRegularFile(file)) {
            return null;
        }
        String contentType = "application/octet-stream";
        JSONArray artifacts = trace.optJSONArray("artifacts");
        for (int i = 0; artifacts != null && i < artifacts.length(); i++) {
            // The content type comes from the matching metadata entry, with the last match
            // winning. Otherwise it stays application/octet-stream.
            if (fileName.equals(artifacts.getJSONObject(i).optString("fileName"))) {
                contentType = artifacts.getJSONObject(i).optString("contentType", contentType);
            }
        }
        try {
            return new TraceArtifactFile(Files.readAllBytes(file), contentType, file.getFileName().toString());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private Path artifactPath(Path runFolder, String fileName) {
        Path traceFolder = runFolder.resolve("trace").normalize();
        // Both paths are normalized before the comparison, so "a/../b" resolves to trace/b and is
        // accepted, while "../run.json" is refused. A null, empty or "." name resolves to the
        // trace folder itself and is refused too.
        Path file = traceFolder.resolve(fileName == null ? "" : fileName).normalize();
        if (!file.startsWith(traceFolder) || file.equals(traceFolder)) {
            throw new IllegalArgumentException("Artifact file name leaves the run folder: " + fileName);
        }
        return file;
    }

    /** Null for an id that is not a plain run id, so "../x" finds nothing. */
    private Path runFolder(String runId) {
        return runId == null || !runId.matches(RUN_ID_PATTERN) || runId.startsWith(".")
                ? null : localPath.get().resolve(runId);
    }

    private List<JSONObject> records() {
        List<JSONObject> records = new ArrayList<>();
        Path root = localPath.get();
        // When the root folder does not exist, the result is an empty list and no folder is
        // created.
        if (!Files.isDirectory(root)) {
            return records;
        }
        try (Stream<Path> folders = Files.list(root)) {
            folders.filter(Files::isDirectory).forEach(folder -> {
                // A subfolder without a readable run.json is skipped. Parse failures are logged by
                // read.
                JSONObject record = read(folder, "run.json");
                if (record != null) {
                    records.add(record);
                }
            });
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return records;
    }

    private static boolean matches(JSONObject record, JSONObject query, String key) {
        // A record that lacks the key compares as "", so it matches only an empty query value.
        return !query.has(key) || query.optString(key).equalsIgnoreCase(record.optString(key, ""));
    }

    private static String searchText(JSONObject record) {
        return String.join(" ", record.optString("runId"), record.optString("applicationId"),
                record.optString("applicationName"), record.optString("targetId"),
                record.optString("status"), record.optString("kind")).toLowerCase(Locale.ROOT);
    }

    private static Instant finishedAt(JSONObject record) {
        try {
            return Instant.parse(record.optString("finishedAt", record.optString("startedAt", "")));
        } catch (RuntimeException e) {
            return Instant.now();
        }
    }

    private static JSONObject read(Path folder, String name) {
        // A null folder or a missing file returns null without logging; only read or parse
        // failures are logged.
        if (folder == null || !Files.isRegularFile(folder.resolve(name))) {
            return null;
        }
        try {
            return new JSONObject(Files.readString(folder.resolve(name), StandardCharsets.UTF_8));
        } catch (Exception e) {
            Logger.getLogger("ConfigurableWorkbenchRunStore").log(Level.WARNING, "Failure: {0}", FailureDiagnostics.describe(e));
            return null;
        }
    }

    private static void write(Path file, JSONObject value) throws IOException {
        if (value != null) {
            // A null value writes no file, which is why runs without a report have no report.json.
            // The JSON is written indented by two spaces.
            Files.writeString(file, value.toString(2), StandardCharsets.UTF_8);
        }
    }

    private static void deleteTree(Path root) {
        try (Stream<Path> paths = Files.walk(root)) {
            // Reverse path order visits children before their parents, so folders are empty by the
            // time they are deleted. A failed File.delete returns false and is not reported.
            paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        } catch (IOException e) {
            Logger.getLogger("ConfigurableWorkbenchRunStore").log(Level.WARNING, "Failure: {0}", FailureDiagnostics.describe(e));
        }
    }
}
