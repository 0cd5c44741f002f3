package soltenix.workbench.core.edit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TemplateEditSessionTest {
    @TempDir
    Path folder;

    @Test
    void undoesPatchesInOrderAndSavesAddedTemplates() throws Exception {
        Files.writeString(folder.resolve("app.json"), "{}");
        Files.writeString(folder.resolve("__main__.json"), "{\"operations\":[]}");
        TemplateEditSession session = new TemplateEditSession(folder, "en-US");
        assertThrows(IllegalStateException.class, session::undoLastPatch);
        JSONObject snapshotOperation = new JSONObject("{\"type\":\"log\",\"operationPath\":\"operations[0]\",\"children\":[],"
                + "\"parameters\":{\"message\":\"x\"}}");
        session.applyPatch(new JSONObject().put("templateId", "helper")
                .put("template", new JSONObject().put("operations", new org.json.JSONArray().put(snapshotOperation))));
        session.applyPatch(new JSONObject().put("templateId", "helper").put("template", new JSONObject()));
        assertEquals(1, session.undoLastPatch().getInt("undoDepth"));
        assertFalse(Files.exists(folder.resolve("templates/helper.json")));
        session.save();
        String saved = Files.readString(folder.resolve("templates/helper.json"));
        assertTrue(saved.contains("\"message\": \"x\""));
        assertFalse(saved.contains("operationPath"));
        assertEquals(0, session.summaryJson().getInt("changeCount"));
        session.discard();
        assertThrows(IllegalStateException.class, () -> session.applyPatch(new JSONObject().put("templateId", "helper")
                .put("template", new JSONObject())));
    }
}
