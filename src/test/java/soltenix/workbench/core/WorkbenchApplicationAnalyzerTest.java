package soltenix.workbench.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WorkbenchApplicationAnalyzerTest {
    @TempDir
    Path folder;

    List<String> codes(Path app) {
        JSONArray issues = new WorkbenchApplicationAnalyzer().analyze(app, "en-US")
                .getJSONObject("validation").getJSONArray("analysisIssues");
        List<String> codes = new ArrayList<>();
        for (int i = 0; i < issues.length(); i++) {
            codes.add(issues.getJSONObject(i).getString("code"));
        }
        return codes;
    }

    @Test
    void reportsMissingAndUnparsableFilesAsIssues() throws Exception {
        assertEquals(List.of("APPLICATION_JSON_MISSING", "MAIN_TEMPLATE_MISSING"), codes(folder));
        Files.writeString(folder.resolve("app.json"), "{broken");
        Files.writeString(folder.resolve("__main__.json"), "[");
        assertEquals(List.of("APPLICATION_PARSE_FAILED", "TEMPLATE_PARSE_FAILED", "MAIN_TEMPLATE_NOT_LOADED"), codes(folder));
    }

    @Test
    void reportsDuplicateTemplateIds() throws Exception {
        Files.writeString(folder.resolve("app.json"), "{\"mainTemplateId\":\"start\"}");
        Files.writeString(folder.resolve("start.json"), "{}");
        Files.createDirectories(folder.resolve("templates"));
        Files.writeString(folder.resolve("templates/other.json"), "{\"templateId\":\"start\"}");
        assertEquals(List.of("DUPLICATE_TEMPLATE_ID"), codes(folder));
    }
}
