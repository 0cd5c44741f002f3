package soltenix.workbench.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigurableWorkbenchRunStoreTest {
    @TempDir
    Path folder;

    ConfigurableWorkbenchRunStore store() {
        return new ConfigurableWorkbenchRunStore(() -> folder, JSONObject::new);
    }

    static JSONObject run(String runId, String kind, String status, String finishedAt) {
        JSONObject artifact = new JSONObject().put("fileName", "output.log")
                .put("contentBase64", Base64.getEncoder().encodeToString(runId.getBytes(StandardCharsets.UTF_8)));
        return new JSONObject().put("runId", runId).put("kind", kind).put("status", status)
                .put("applicationId", "app-" + runId).put("startedAt", finishedAt).put("finishedAt", finishedAt)
                .put("trace", new JSONObject().put("artifacts", new JSONArray().put(artifact)));
    }

    static String ids(JSONObject listed) {
        StringBuilder ids = new StringBuilder();
        for (Object run : listed.getJSONArray("runs")) {
            ids.append(((JSONObject) run).getString("runId")).append(' ');
        }
        return ids.toString().trim();
    }

    @Test
    void filtersSearchesSortsAndPagesRuns() {
        ConfigurableWorkbenchRunStore store = store();
        store.recordRun(run("a", "execution", "completed", "2026-12-01T00:00:00Z"));
        store.recordRun(run("b", "debug", "stopped", "2026-12-03T00:00:00Z"));
        store.recordRun(run("c", "execution", "failed", "2026-12-02T00:00:00Z"));
        assertEquals("b c a", ids(store.listRuns(new JSONObject())));
        assertEquals("c a", ids(store.listRuns(new JSONObject().put("kind", "EXECUTION"))));
        assertEquals("c", ids(store.listRuns(new JSONObject().put("q", "APP-C"))));
        JSONObject page = store.listRuns(new JSONObject().put("offset", 1).put("limit", 1));
        assertEquals("c", ids(page));
        assertEquals(3, page.getInt("total"));
    }

    @Test
    void prunesRunsFinishedBeforeTheRetention() {
        ConfigurableWorkbenchRunStore store = store();
        store.recordRun(run("old", "execution", "completed", "2020-01-01T00:00:00Z"));
        store.recordRun(run("new", "execution", "completed", java.time.Instant.now().toString()));
        assertEquals(1, store.pruneExpired(30));
        assertNull(store.getRun("old"));
        assertEquals("new", ids(store.listRuns(new JSONObject())));
    }

    @Test
    void servesArtifactsOnlyFromTheRunsTraceFolder() {
        ConfigurableWorkbenchRunStore store = store();
        store.recordRun(run("a", "execution", "completed", "2026-12-01T00:00:00Z"));
        assertEquals("a", new String(store.getTraceArtifactFile("a", "output.log").getBytes(), StandardCharsets.UTF_8));
        assertNull(store.getTraceArtifactFile("a", "missing.log"));
        assertNull(store.getRun("../a"));
        assertThrows(IllegalArgumentException.class, () -> store.getTraceArtifactFile("a", "../run.json"));
        JSONObject escaping = run("b", "execution", "completed", "2026-12-01T00:00:00Z");
        escaping.getJSONObject("trace").getJSONArray("artifacts").getJSONObject(0).put("fileName", "../../x");
        assertThrows(IllegalArgumentException.class, () -> store.recordRun(escaping));
    }
}
