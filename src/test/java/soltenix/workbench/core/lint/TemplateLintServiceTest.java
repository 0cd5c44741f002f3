package soltenix.workbench.core.lint;

import static org.junit.jupiter.api.Assertions.assertEquals;

import soltenix.operation.catalog.OperationCapabilityProfile;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TemplateLintServiceTest {
    @TempDir
    Path folder;

    @Test
    void flagsTypesTheTargetDoesNotRunAndKeepsAnalyzerIssues() throws Exception {
        Files.writeString(folder.resolve("app.json"), "{\"mainTemplateId\":\"start\"}");
        Files.writeString(folder.resolve("flow.json"), "{\"operations\":[{\"type\":\"if\",\"parameters\":{\"condition\":\"${a}\","
                + "\"else\":[{\"type\":\"wait\",\"parameters\":{\"milliseconds\":1}}]}}]}");
        OperationCapabilityProfile profile = OperationCapabilityProfile.fromJson(new JSONObject()
                .put("runtime", new JSONObject().put("platform", "small").put("operationTypes", new JSONArray().put("if"))));
        JSONObject report = new TemplateLintService().lintApplicationReport(folder,
                LintOptions.builder().platform(profile.getPlatform()).capabilityProfile(profile).build()).toJson();
        JSONArray findings = report.getJSONArray("findings");
        assertEquals("MAIN_TEMPLATE_MISSING", findings.getJSONObject(0).getString("code"));
        assertEquals("OPERATION_TYPE_UNSUPPORTED", findings.getJSONObject(1).getString("code"));
        assertEquals("operations[0].parameters.else[0]", findings.getJSONObject(1).getString("operationPath"));
        assertEquals(2, report.getJSONObject("summary").getInt("errors"));
        assertEquals(0, new TemplateLintService().lintApplicationReport(folder, LintOptions.builder().build())
                .toJson().getJSONArray("findings").toList().stream()
                .filter(finding -> finding.toString().contains("UNSUPPORTED")).count());
    }
}
