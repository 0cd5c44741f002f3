/*
 * Drives the workbench's lint and edit-session HTTP routes through a TestServer, against
 * applications written into a temporary folder. One test lints a faulty application, a clean
 * application and then a template file by path, and checks the 400 answer when the path is left
 * out. The other test opens an edit session, patches, validates, undoes, inspects and saves it,
 * then opens a second session and discards it. Findings are compared as one space-joined string of
 * their codes, in the order the server lists them.
 */
package soltenix.workbench.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WorkbenchLintEditRoutesTest {
    @TempDir
    Path folder;

    /**
     * Holds one operation of a type the tests expect lint to reject and one setVariable with a
     * name but no value, so linting it should give exactly two findings: OPERATION_TYPE_UNKNOWN,
     * then OPERATION_PARAMETER_MISSING.
     */
    static final String FAULTY = "{\"operations\":[{\"type\":\"teleport\"},{\"type\":\"setVariable\",\"parameters\":{\"name\":\"x\"}}]}";

    /**
     * Joins the finding codes of a lint answer with single spaces. trim drops the trailing space,
     * so no findings give an empty string and two give "A B".
     */
    static String codes(JSONObject report) {
        JSONArray findings = report.getJSONObject("data").getJSONArray("findings");
        StringBuilder codes = new StringBuilder();
        for (int i = 0; i < findings.length(); i++) {
            codes.append(findings.getJSONObject(i).getString("code")).append(' ');
        }
        return codes.toString().trim();
    }

    @Test
    void lintsApplicationsAndTemplates() throws Exception {
        try (TestServer server = new TestServer(folder)) {
            Path workspace = server.workspace(folder);
            WorkbenchRuntimeRoutesTest.application(workspace, "faulty", FAULTY);
            WorkbenchRuntimeRoutesTest.application(workspace, "clean", "{\"operations\":[{\"type\":\"log\",\"parameters\":{\"message\":\"hi\"}}]}");
            // put changes scope in place, so the second call sends the same object with
            // applicationId replaced by clean.
            JSONObject scope = new JSONObject().put("workspaceId", "ws");
            assertEquals("OPERATION_TYPE_UNKNOWN OPERATION_PARAMETER_MISSING",
                    codes(server.call("POST", "/api/lint/application", scope.put("applicationId", "faulty"))));
            assertEquals("", codes(server.call("POST", "/api/lint/application", scope.put("applicationId", "clean"))));
            assertEquals("OPERATION_TYPE_UNKNOWN OPERATION_PARAMETER_MISSING", codes(server.call("POST", "/api/lint/template",
                    new JSONObject().put("path", workspace.resolve("faulty/__main__.json").toString()))));
            // Leaving out path must be refused with a 400 and the LINT_PATH_MISSING error code.
            JSONObject missing = server.call("POST", "/api/lint/template", new JSONObject());
            assertEquals(400, server.status);
            assertEquals("LINT_PATH_MISSING", missing.getJSONObject("error").getString("code"));
        }
    }

    @Test
    void editsSavesAndDiscardsAWorkingCopy() throws Exception {
        try (TestServer server = new TestServer(folder)) {
            Path workspace = server.workspace(folder);
            WorkbenchRuntimeRoutesTest.application(workspace, "app", "{\"operations\":[]}");
            Path main = workspace.resolve("app/__main__.json");
            // The session route is built from the sessionId returned when the edit session is
            // opened, and every later call appends to this path.
            String path = "/api/edit/sessions/" + server.call("POST", "/api/workspaces/ws/applications/app/edit-sessions", null)
                    .getJSONObject("data").getString("sessionId");
            JSONObject logOne = new JSONObject("{\"operations\":[{\"type\":\"log\",\"parameters\":{\"message\":\"one\"}}]}");
            server.call("POST", path + "/patches", new JSONObject().put("templateId", "__main__").put("template", logOne));
            server.call("POST", path + "/patches", new JSONObject().put("templateId", "extra").put("template", new JSONObject(FAULTY)));
            // Validation covers both patched templates; two findings is the count FAULTY gives in
            // the lint test, and the log patch on __main__ is expected to add none.
            assertEquals(2, server.call("POST", path + "/validate", null).getJSONObject("data").getJSONArray("findings").length());
            // Undo is expected to drop the latest patch, the one on extra, and to answer with the
            // templates still changed, here only __main__.
            assertEquals("[\"__main__\"]", server.call("POST", path + "/undo", null).getJSONObject("data").getJSONArray("templateIds").toString());
            assertEquals("modified", server.call("GET", path + "/changes", null).getJSONObject("data")
                    .getJSONArray("changes").getJSONObject(0).getString("change"));
            assertEquals(main.toString(), server.call("POST", path + "/save-plan", null).getJSONObject("data")
                    .getJSONArray("writes").getJSONObject(0).getString("absolutePath"));
            // The save plan only reports where writes would go; the file on disk keeps its
            // original content until save is called.
            assertEquals("{\"operations\":[]}", Files.readString(main));
            server.call("POST", path + "/save", null);
            assertTrue(Files.readString(main).contains("one"));

            String second = "/api/edit/sessions/" + server.call("POST", "/api/workspaces/ws/applications/app/edit-sessions", null)
                    .getJSONObject("data").getString("sessionId");
            // The second session replaces __main__ with an empty template. Discard must leave the
            // saved file untouched and remove the session, so a GET on its path answers 404.
            server.call("POST", second + "/patches", new JSONObject().put("templateId", "__main__").put("template", new JSONObject()));
            String before = Files.readString(main);
            server.call("POST", second + "/discard", null);
            assertEquals(before, Files.readString(main));
            server.call("GET", second, null);
            assertEquals(404, server.status);
        }
    }
}
