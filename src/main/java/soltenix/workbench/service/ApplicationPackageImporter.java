/*
 * Turns an uploaded ZIP stream into a validated ApplicationDocument plus an analysis report.
 * importArchive runs fixed steps: readArchive parses entries under compressed-size, unpacked-size
 * and file-count limits; normalizeRoot accepts a root app.json or one enclosing folder;
 * validateMetadata checks id and name; analyze writes the files to a temporary directory for the
 * analyzer; rejectStructuralErrors fails on listed issue codes. Rejections are
 * ApplicationImportException coded APPLICATION_ARCHIVE_INVALID or APPLICATION_ARCHIVE_TOO_LARGE.
 */
package soltenix.workbench.service;

import soltenix.interfaces.util.FailureDiagnostics;
import soltenix.workbench.core.WorkbenchApplicationAnalyzer;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/** Validates an application ZIP package and returns its canonical in-memory document. */
public final class ApplicationPackageImporter {
    /**
     * Defaults: 10 MiB read from the source, 20 MiB decompressed summed over all entries, and 256
     * file entries.
     */
    public static final long MAX_ARCHIVE_BYTES = 10L * 1024L * 1024L;
    public static final long MAX_UNPACKED_BYTES = 20L * 1024L * 1024L;
    public static final int MAX_FILES = 256;

    /**
     * Issue codes that fail the import; other issues stay in the returned analysis.
     */
    private static final Set<String> STRUCTURAL_ANALYSIS_ERRORS = Set.of(
        "APPLICATION_JSON_MISSING", "APPLICATION_PARSE_FAILED", "TEMPLATE_SCAN_FAILED",
        "MAIN_TEMPLATE_MISSING", "DUPLICATE_TEMPLATE_ID", "TEMPLATE_PARSE_FAILED",
        "MAIN_TEMPLATE_NOT_LOADED");

    private final WorkbenchApplicationAnalyzer analyzer;
    private final long maxArchiveBytes;
    private final long maxUnpackedBytes;
    private final int maxFiles;

    public ApplicationPackageImporter() {
        this(new WorkbenchApplicationAnalyzer(), MAX_ARCHIVE_BYTES, MAX_UNPACKED_BYTES,
            MAX_FILES);
    }

    ApplicationPackageImporter(WorkbenchApplicationAnalyzer analyzer) {
        this(analyzer, MAX_ARCHIVE_BYTES, MAX_UNPACKED_BYTES, MAX_FILES);
    }

    /**
     * Lets package code supply another analyzer and limits; the other constructors pass the
     * defaults.
     */
    ApplicationPackageImporter(WorkbenchApplicationAnalyzer analyzer, long maxArchiveBytes,
            long maxUnpackedBytes, int maxFiles) {
        this.analyzer = analyzer;
        this.maxArchiveBytes = maxArchiveBytes;
        this.maxUnpackedBytes = maxUnpackedBytes;
        this.maxFiles = maxFiles;
    }

    public Result importArchive(InputStream source, String localeTag) {
        if (source == null) throw invalid("Application ZIP file is required");
        try {
            Map<String, JSONObject> archiveFiles = readArchive(source);
            ApplicationDocument document = normalizeRoot(archiveFiles);
            validateMetadata(document);
            JSONObject analysis = analyze(document, localeTag);
            rejectStructuralErrors(analysis);
            return new Result(document, analysis);
        } catch (ApplicationImportException e) {
            throw e;
        } catch (ZipException e) {
            throw invalid("Invalid ZIP archive: " + e.getMessage(), e);
        } catch (IOException e) {
            throw invalid("Failed to read application ZIP: " + e.getMessage(), e);
        } catch (IllegalArgumentException e) {
            throw invalid(e.getMessage(), e);
        }
    }

    private Map<String, JSONObject> readArchive(InputStream source) throws IOException {
        LinkedHashMap<String, JSONObject> files = new LinkedHashMap<>();
        HashSet<String> entryNames = new HashSet<>();
        long unpackedBytes = 0L;
        int fileCount = 0;
        // The bound counts compressed bytes pulled from the source, so an oversized upload stops
        // early; closing the ZIP stream also closes the caller's source.
        try (ZipInputStream zip = new ZipInputStream(new BoundedInputStream(source, maxArchiveBytes))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                String entryName = validateArchiveEntry(entry.getName(), entry.isDirectory());
                // Directory entries are checked but skipped, counting toward neither the file
                // limit nor the duplicate check.
                if (entry.isDirectory()) {
                    zip.closeEntry();
                    continue;
                }
                if (!entryNames.add(entryName)) {
                    throw invalid("Duplicate ZIP entry: " + entryName);
                }
                // Counted before the body is read, so with defaults the 257th file fails without
                // being decompressed.
                fileCount++;
                if (fileCount > maxFiles) {
                    throw tooLarge("Application ZIP contains more than " + maxFiles + " files");
                }
                if (!entryName.endsWith(".json")) {
                    throw invalid("Only JSON application files are supported: " + entryName);
                }
                // The budget is shared: after 19 MiB of earlier entries under the 20 MiB default,
                // this entry may decompress to at most 1 MiB.
                byte[] content = readEntry(zip, maxUnpackedBytes - unpackedBytes);
                unpackedBytes += content.length;
                files.put(entryName, parseObject(entryName, content));
                zip.closeEntry();
            }
        }
        if (files.isEmpty()) throw invalid("Application ZIP contains no JSON files");
        return files;
    }

    /**
     * With a top-level app.json, paths are kept and any other path ending in /app.json is refused.
     * Otherwise exactly one app.json must sit one folder deep, every file must be under that
     * folder, and the folder is stripped: demo/app.json and demo/__main__.json become app.json and
     * __main__.json.
     */
    private ApplicationDocument normalizeRoot(Map<String, JSONObject> archiveFiles) {
        if (archiveFiles.containsKey("app.json")) {
            for (String path : archiveFiles.keySet()) {
                if (!"app.json".equals(path) && path.endsWith("/app.json")) {
                    throw invalid("Application ZIP contains more than one app.json root");
                }
            }
            return ApplicationDocument.of(archiveFiles);
        }

        String prefix = null;
        for (String path : archiveFiles.keySet()) {
            if (!path.endsWith("/app.json")) continue;
            String candidate = path.substring(0, path.length() - "/app.json".length());
            // An app.json two or more folders deep, or a second one at depth one, ends the search
            // with an error.
            if (candidate.isEmpty()
                    || candidate.indexOf('/') >= 0
                    || prefix != null) {
                throw invalid(
                    "Application ZIP must contain one root app.json or one enclosing folder");
            }
            prefix = candidate;
        }
        if (prefix == null) throw invalid("Application ZIP must contain app.json");
        String rootPrefix = prefix + "/";
        LinkedHashMap<String, JSONObject> normalized = new LinkedHashMap<>();
        for (Map.Entry<String, JSONObject> entry : archiveFiles.entrySet()) {
            if (!entry.getKey().startsWith(rootPrefix)) {
                throw invalid("All application files must be inside the same enclosing folder");
            }
            String relative = entry.getKey().substring(rootPrefix.length());
            ApplicationDocument.validateRelativePath(relative);
            if (normalized.put(relative, entry.getValue()) != null) {
                throw invalid("Duplicate application file: " + relative);
            }
        }
        return ApplicationDocument.of(normalized);
    }

    /**
     * The analyzer reads from disk; the finally block removes the temporary directory whether
     * analysis succeeds or throws.
     */
    private JSONObject analyze(ApplicationDocument document, String localeTag) throws IOException {
        Path root = Files.createTempDirectory("soltenix-application-import-");
        try {
            document.writeTo(root);
            return analyzer.analyze(root, localeTag);
        } finally {
            deleteTree(root);
        }
    }

    /**
     * applicationId must start and end with a lowercase letter or digit, may hold _ . - between,
     * and spans 1 to 120 characters: "my-app" passes, "My-App" and "app-" fail. A missing id
     * throws before the pattern test.
     */
    private void validateMetadata(ApplicationDocument document) {
        String applicationId = document.applicationId();
        // Called only for its check: a missing or blank name throws here.
        document.applicationName();
        if (!applicationId.matches("[a-z0-9](?:[a-z0-9_.-]{0,118}[a-z0-9])?")) {
            throw invalid("applicationId must contain 1 to 120 lowercase safe characters");
        }
    }

    /**
     * A missing validation.analysisIssues member means nothing to reject; the first listed code
     * aborts with that issue's message.
     */
    private void rejectStructuralErrors(JSONObject analysis) {
        JSONObject validation = analysis.optJSONObject("validation");
        JSONArray issues = validation == null ? null : validation.optJSONArray("analysisIssues");
        if (issues == null) return;
        for (int index = 0; index < issues.length(); index++) {
            JSONObject issue = issues.optJSONObject(index);
            if (issue != null && STRUCTURAL_ANALYSIS_ERRORS.contains(issue.optString("code", ""))) {
                throw invalid(issue.optString("message", "Application package is structurally invalid"));
            }
        }
    }

    /**
     * Same segment rules as validateRelativePath plus a NUL check, without the .json rule, which
     * readArchive applies to files only.
     */
    private String validateArchiveEntry(String entryName, boolean directory) {
        String value = entryName == null ? "" : entryName.trim();
        if (value.isEmpty()
                || value.startsWith("/")
                || value.contains("\\")
                || value.contains(":")
                || value.indexOf('\0') >= 0) {
            throw invalid("Invalid ZIP entry path: " + entryName);
        }
        // Directory names end in '/', so demo/ becomes demo; a file name with a trailing slash
        // fails as an empty segment.
        if (directory) value = value.replaceAll("/+$", "");
        String[] parts = value.split("/", -1);
        for (String part : parts) {
            if (part.isEmpty() || ".".equals(part) || "..".equals(part) || ".soltenix".equals(part)) {
                throw invalid("Invalid ZIP entry path: " + entryName);
            }
        }
        return value;
    }

    /**
     * With remaining 100, a 100-byte entry is accepted and a 101-byte one rejected.
     */
    private byte[] readEntry(InputStream input, long remaining) throws IOException {
        if (remaining < 0L) throw tooLarge("Unpacked application exceeds " + maxUnpackedBytes + " bytes");
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        long total = 0L;
        int read;
        while ((read = input.read(buffer)) >= 0) {
            if (read == 0) continue;
            total += read;
            if (total > remaining) throw tooLarge("Unpacked application exceeds " + maxUnpackedBytes + " bytes");
            output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }

    /**
     * Malformed or unmappable bytes are reported rather than replaced, so non-UTF-8 content is
     * rejected; any other failure, such as a top-level array, is reported as not a JSON object.
     */
    private JSONObject parseObject(String entryName, byte[] content) {
        try {
            String json = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(content))
                .toString();
            return new JSONObject(json);
        } catch (CharacterCodingException e) {
            throw invalid("Application file is not valid UTF-8: " + entryName, e);
        } catch (Exception e) {
            throw invalid("Application file must be a JSON object: " + entryName, e);
        }
    }

    /**
     * Reverse order puts children before parents, so each directory is empty when deleted.
     * Failures are logged at FINE and swallowed so cleanup never replaces the import's outcome.
     */
    private void deleteTree(Path root) {
        if (root == null || !Files.exists(root)) return;
        try (Stream<Path> paths = Files.walk(root)) {
            paths.sorted(Comparator.reverseOrder()).forEach(path -> {
                try { Files.deleteIfExists(path); }
                catch (IOException e) {
                    Logger.getLogger("ApplicationPackageImporter").log(
                        Level.FINE, "Failure: {0}", FailureDiagnostics.describe(e));
                }
            });
        }
        catch (IOException e) {
            Logger.getLogger("ApplicationPackageImporter").log(
                Level.FINE, "Failure: {0}", FailureDiagnostics.describe(e));
        }
    }

    private ApplicationImportException invalid(String message) {
        return new ApplicationImportException("APPLICATION_ARCHIVE_INVALID", message);
    }

    private ApplicationImportException invalid(String message, Throwable cause) {
        return new ApplicationImportException("APPLICATION_ARCHIVE_INVALID", message, cause);
    }

    private ApplicationImportException tooLarge(String message) {
        return new ApplicationImportException("APPLICATION_ARCHIVE_TOO_LARGE", message);
    }

    /**
     * The analysis is copied on construction and on every read, so holders cannot change each
     * other's view.
     */
    public static final class Result {
        private final ApplicationDocument document;
        private final JSONObject analysis;

        private Result(ApplicationDocument document, JSONObject analysis) {
            this.document = document;
            this.analysis = new JSONObject(analysis.toString());
        }

        public ApplicationDocument document() { return document; }
        public JSONObject analysis() { return new JSONObject(analysis.toString()); }
    }

    /**
     * Counts bytes through both read forms and throws an unchecked ApplicationImportException past
     * maximum; FilterInputStream's single-array read calls the three-argument form, so it is
     * counted too.
     */
    private static final class BoundedInputStream extends FilterInputStream {
        private final long maximum;
        private long count;

        private BoundedInputStream(InputStream input, long maximum) {
            super(input);
            this.maximum = maximum;
        }

        @Override public int read() throws IOException {
            int value = super.read();
            if (value >= 0) increment(1L);
            return value;
        }

        @Override public int read(byte[] buffer, int offset, int length) throws IOException {
            int read = super.read(buffer, offset, length);
            if (read > 0) increment(read);
            return read;
        }

        private void increment(long amount) {
            count += amount;
            if (count > maximum) {
                throw new ApplicationImportException("APPLICATION_ARCHIVE_TOO_LARGE",
                    "Application ZIP exceeds " + maximum + " bytes");
            }
        }
    }
}
