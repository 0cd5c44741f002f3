/*
 * An edit session over one application folder. The template files are read once into a working
 * copy in memory; patches change only the working copy and each can be undone. validate lints the
 * working copy, changesJson and savePlanJson tell which files save would write, save writes them
 * and discard drops the working copy. Nothing reaches the application folder before save.
 */
package soltenix.workbench.core.edit;

import soltenix.workbench.core.WorkbenchApplicationAnalyzer;
import soltenix.workbench.core.lint.LintOptions;
import soltenix.workbench.core.lint.TemplateLintService;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Comparator;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;

/** Working copy of an application's templates. */
public final class TemplateEditSession {
    /**
     * A random id is made per session, so two sessions on the same folder are still told apart.
     */
    private final String sessionId = UUID.randomUUID().toString();
    private final Path applicationRoot;
    private final String localeTag;
    /** templateId -> relative file, and relative file -> text as on disk at start or last save. */
    private final Map<String, String> files = new LinkedHashMap<>();
    private final Map<String, String> saved = new LinkedHashMap<>();
    /**
     * Maps a relative file to its current text. Undo and discard replace the whole map rather than
     * editing it.
     */
    private Map<String, String> working = new LinkedHashMap<>();
    /**
     * Each entry is a full copy of working, taken just before a patch. Undo depth is therefore the
     * number of patches since the start, the last save or a discard.
     */
    private final Deque<Map<String, String>> undo = new ArrayDeque<>();
    /**
     * Once set, patching, undo, validate and save throw, while the summary, the changes and the
     * snapshot still answer.
     */
    private boolean discarded;

    public TemplateEditSession(Path applicationRoot, String localeTag) {
        // Normalizing once gives consistent absolute paths in answers and a real last name for the
        // temporary copy's folder.
        this.applicationRoot = applicationRoot.toAbsolutePath().normalize();
        this.localeTag = localeTag;
        // The analyzer picks the files, so templates that failed to parse or lost a duplicate-id
        // clash never enter the session and are never rewritten by save.
        JSONObject snapshot = new WorkbenchApplicationAnalyzer().analyze(this.applicationRoot, localeTag);
        JSONArray templates = snapshot.getJSONArray("templates");
        try {
            for (int i = 0; i < templates.length(); i++) {
                String file = templates.getJSONObject(i).getString("fileName");
                files.put(templates.getJSONObject(i).getString("templateId"), file);
                // The raw disk text is stored, not the analyzer's annotated document, so an
                // unpatched file compares equal and is not written.
                saved.put(file, Files.readString(this.applicationRoot.resolve(file), StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // working starts equal to saved, so a new session has no changes.
        working.putAll(saved);
    }

    public String getSessionId() {
        return sessionId;
    }

    public synchronized JSONObject summaryJson() {
        int changeCount = changes().length();
        return new JSONObject()
                .put("sessionId", sessionId)
                .put("applicationRoot", applicationRoot.toString())
                .put("templateIds", new JSONArray(files.keySet().stream()
                        .filter(id -> working.containsKey(files.get(id))).toList()))
                .put("undoDepth", undo.size())
                .put("changeCount", changeCount)
                .put("dirty", changeCount > 0)
                .put("discarded", discarded);
    }

    /** The application snapshot as the working copy would give it. */
    public synchronized JSONObject workingSnapshotJson() {
        // This does not check requireOpen. After a discard it shows the saved state.
        return withWorkingCopy(root -> new WorkbenchApplicationAnalyzer().analyze(root, localeTag));
    }

    /**
     * patch: {templateId, template}. The template replaces the one with that id, or is added as
     * templates/{templateId}.json when there is none.
     */
    public synchronized JSONObject applyPatch(JSONObject patch) {
        requireOpen();
        String templateId = patch.optString("templateId", "").trim();
        JSONObject template = patch.optJSONObject("template");
        // Ids are 1 to 120 characters of letters, digits, '_', '.' or '-' with no leading dot. A
        // value like "../x" is rejected, and the generated name stays a single file under
        // templates/.
        if (!templateId.matches("[A-Za-z0-9_.-]{1,120}") || templateId.startsWith(".")) {
            throw new IllegalArgumentException("Invalid templateId: " + templateId);
        }
        if (template == null) {
            throw new IllegalArgumentException("template is required.");
        }
        // The round trip through text gives a deep copy, so the caller's object is left unchanged.
        // The stored id always matches the patch's id.
        template = new JSONObject(template.toString()).put("templateId", templateId);
        // Snapshot annotations are removed, so a template taken from workingSnapshotJson can be
        // sent back without operationPath and children being saved to disk.
        strip(template.optJSONArray("operations"));
        undo.push(new LinkedHashMap<>(working));
        // A new id's file mapping is never removed, not even by undo or discard.
        String file = files.computeIfAbsent(templateId, id -> "templates/" + id + ".json");
        // Text is stored with two-space indenting. A patch with the same content as the disk file
        // but formatted differently still counts as modified.
        working.put(file, template.toString(2));
        return summaryJson();
    }

    public synchronized JSONObject undoLastPatch() {
        requireOpen();
        if (undo.isEmpty()) {
            throw new IllegalStateException("There is no patch to undo.");
        }
        working = undo.pop();
        return summaryJson();
    }

    public synchronized JSONObject validate() {
        requireOpen();
        // Linting runs on the temporary copy. The report's path is then set back to the real
        // application folder.
        return withWorkingCopy(root -> new TemplateLintService()
                .lintApplicationReport(root, LintOptions.builder().build()).toJson()
                .put("path", applicationRoot.toString()));
    }

    public synchronized JSONObject changesJson() {
        return new JSONObject().put("sessionId", sessionId).put("changes", changes());
    }

    public synchronized JSONObject savePlanJson() {
        JSONArray writes = new JSONArray();
        JSONArray changes = changes();
        for (int i = 0; i < changes.length(); i++) {
            JSONObject change = changes.getJSONObject(i);
            writes.put(new JSONObject().put("file", change.getString("file"))
                    .put("action", "added".equals(change.getString("change")) ? "create" : "overwrite")
                    .put("absolutePath", applicationRoot.resolve(change.getString("file")).toString()));
        }
        return new JSONObject().put("sessionId", sessionId).put("applicationRoot", applicationRoot.toString())
                .put("writes", writes);
    }

    /** Writes every changed file; afterwards the working copy is the saved state. */
    public synchronized JSONObject save() {
        requireOpen();
        JSONArray written = new JSONArray();
        try {
            for (Map.Entry<String, String> entry : working.entrySet()) {
                // saved is updated file by file. If a write fails midway, the files already
                // written count as saved, the exception propagates and the undo stack is kept.
                if (!entry.getValue().equals(saved.get(entry.getKey()))) {
                    Path target = applicationRoot.resolve(entry.getKey());
                    Files.createDirectories(target.getParent());
                    Files.writeString(target, entry.getValue(), StandardCharsets.UTF_8);
                    saved.put(entry.getKey(), entry.getValue());
                    written.put(entry.getKey());
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // Undo is cleared only after every write succeeded, because older states describe the disk
        // as it was before the save.
        undo.clear();
        return summaryJson().put("saved", true).put("writtenFiles", written);
    }

    public synchronized JSONObject discard() {
        // Counted before the reset, since the reset makes the change list empty.
        int dropped = changes().length();
        working = new LinkedHashMap<>(saved);
        undo.clear();
        discarded = true;
        return summaryJson().put("droppedChanges", dropped);
    }

    private JSONArray changes() {
        JSONArray changes = new JSONArray();
        // Iterates files rather than working, so changes are listed in the order ids were first
        // seen.
        for (Map.Entry<String, String> entry : files.entrySet()) {
            String text = working.get(entry.getValue());
            if (text != null && !text.equals(saved.get(entry.getValue()))) {
                changes.put(new JSONObject().put("templateId", entry.getKey()).put("file", entry.getValue())
                        .put("change", saved.containsKey(entry.getValue()) ? "modified" : "added"));
            }
        }
        return changes;
    }

    private void requireOpen() {
        if (discarded) {
            throw new IllegalStateException("Edit session was discarded.");
        }
    }

    /** Removes the operationPath and children that a snapshot adds to operations. */
    private static void strip(JSONArray operations) {
        // Recurses into every array parameter, whether or not it holds operations. Non-object
        // entries are skipped.
        for (int i = 0; operations != null && i < operations.length(); i++) {
            JSONObject operation = operations.optJSONObject(i);
            if (operation == null) {
                continue;
            }
            operation.remove("operationPath");
            operation.remove("children");
            JSONObject parameters = operation.optJSONObject("parameters");
            for (String key : parameters == null ? Set.<String>of() : parameters.keySet()) {
                strip(parameters.optJSONArray(key));
            }
        }
    }

    /** Runs action on a temporary folder holding app.json and the working copy. */
    private <T> T withWorkingCopy(Function<Path, T> action) {
        Path root = null;
        try {
            root = Files.createTempDirectory("soltenix-edit-");
            // The copy gets the application folder's own name, so the analyzer's folder-name
            // fallbacks match those of the real folder.
            Path copy = root.resolve(applicationRoot.getFileName().toString());
            Files.createDirectories(copy.resolve("templates"));
            if (Files.isRegularFile(applicationRoot.resolve("app.json"))) {
                Files.copy(applicationRoot.resolve("app.json"), copy.resolve("app.json"));
            }
            // Only session files are written. Other JSON files in the real folder, such as ones
            // that failed to parse, are absent from the copy and unseen by lint and the snapshot.
            for (Map.Entry<String, String> entry : working.entrySet()) {
                Files.createDirectories(copy.resolve(entry.getKey()).getParent());
                Files.writeString(copy.resolve(entry.getKey()), entry.getValue(), StandardCharsets.UTF_8);
            }
            return action.apply(copy);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
            if (root != null) {
                try (Stream<Path> paths = Files.walk(root)) {
                    // Reverse order deletes files before their folders, and failed deletes are
                    // ignored.
                    paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
                } catch (IOException ignored) {
                    // The temporary copy is left behind; it holds nothing of the application folder.
                }
            }
        }
    }
}
