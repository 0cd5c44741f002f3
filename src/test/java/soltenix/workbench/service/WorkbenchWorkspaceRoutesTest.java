/*
 * Checks the workspace, application, catalog and UI-language routes of a TestServer started in a
 * temporary folder. Tests register workspaces, write or import application files, and read them
 * back through the JSON routes, comparing ids, counts and status codes. The helpers build a zip
 * archive in memory and post it as a multipart upload, so importing needs no archive on disk. A
 * config.json written before the server starts is read at startup, and a broken one must be left
 * unchanged.
 */
package soltenix.workbench.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WorkbenchWorkspaceRoutesTest {
    @TempDir
    Path folder;

    /**
     * An if with a callTemplate to helper nested in then, two operations in all: the import test
     * counts both, and the resource test expects the child at operations[0].parameters.then[0].
     */
    static final String MAIN = "{\"templateId\":\"__main__\",\"operations\":[{\"type\":\"if\",\"parameters\":"
            + "{\"condition\":\"${n > 1}\",\"then\":[{\"type\":\"callTemplate\",\"parameters\":{\"templateId\":\"helper\"}}]}}]}";

    /** The ids of the listed workspaces, in order, as "[a, b]". */
    static String workspaceIds(TestServer server) throws Exception {
        JSONArray listed = server.call("GET", "/api/workspaces", null).getJSONObject("data").getJSONArray("workspaces");
        // After toList each listed workspace is a Map, so its id is read by key, and List.toString
        // gives the bracketed, comma-separated form.
        return listed.toList().stream().map(item -> ((Map<?, ?>) item).get("workspaceId")).toList().toString();
    }

    @Test
    void savesListsDefaultsAndDeletesWorkspaces() throws Exception {
        try (TestServer server = new TestServer(folder)) {
            // other points at the test folder itself. In the listing it comes after personal,
            // which this test never creates, and before ws, added next.
            server.call("PUT", "/api/workspaces/other", new JSONObject().put("path", folder.toString()));
            assertEquals(200, server.status);
            server.workspace(folder);
            assertEquals("[personal, other, ws]", workspaceIds(server));
            assertTrue(server.call("POST", "/api/workspaces/ws/default", null).getJSONObject("data").getBoolean("isDefault"));
            server.call("DELETE", "/api/workspaces/other", null);
            assertEquals(200, server.status);
            // A second delete of the same id finds nothing and gets 404.
            server.call("DELETE", "/api/workspaces/other", null);
            assertEquals(404, server.status);
        }
    }

    @Test
    void keepsTheWorkspacesOfTheConfigFile() throws Exception {
        // Workspaces from an existing config.json are expected after personal in the listing.
        Files.writeString(folder.resolve("config.json"), "{\"workspaces\":[{\"workspaceId\":\"own\",\"path\":\"/tmp\"}]}");
        try (TestServer server = new TestServer(folder)) {
            assertEquals("[personal, own]", workspaceIds(server));
        }
        // With unparsable JSON in the config, adding a workspace is refused with 400, and the file
        // must still hold exactly the broken text.
        Files.writeString(folder.resolve("config.json"), "{\"workspaces\":[} broken");
        try (TestServer server = new TestServer(folder)) {
            server.workspace(folder);
            assertEquals(400, server.status);
            assertEquals("{\"workspaces\":[} broken", Files.readString(folder.resolve("config.json")));
        }
    }

    @Test
    void createsAndImportsApplications() throws Exception {
        try (TestServer server = new TestServer(folder)) {
            server.workspace(folder);
            // Creating an application needs only a name; together with the imported one, this
            // gives the two applications listed below.
            server.call("POST", "/api/workspaces/ws/applications", new JSONObject().put("applicationName", "Made"));
            assertEquals(200, server.status);
            JSONObject imported = importZip(server, zip("demo/app.json",
                    "{\"applicationId\":\"demo\",\"applicationName\":\"Demo\"}", "demo/__main__.json", MAIN));
            assertEquals(2, imported.getJSONObject("data").getInt("operationCount"));
            // Bytes that are not a zip archive are refused with 400 and the
            // APPLICATION_ARCHIVE_INVALID code.
            JSONObject broken = importZip(server, "not a zip".getBytes(StandardCharsets.UTF_8));
            assertEquals(400, server.status);
            assertEquals("APPLICATION_ARCHIVE_INVALID", broken.getJSONObject("error").getString("code"));
            JSONArray applications = server.call("GET", "/api/workspaces/ws/applications", null)
                    .getJSONObject("data").getJSONArray("applications");
            assertEquals(2, applications.length());
            // The second application listed is expected to report no issues.
            assertEquals(0, applications.getJSONObject(1).getJSONObject("issueSummary").getInt("total"));
        }
    }

    @Test
    void servesApplicationResources() throws Exception {
        try (TestServer server = new TestServer(folder)) {
            // createDirectories returns the templates folder, so resolveSibling places app.json
            // and __main__.json beside it, in demo itself.
            Path app = Files.createDirectories(server.workspace(folder).resolve("demo/templates"));
            Files.writeString(app.resolveSibling("app.json"), "{\"applicationId\":\"demo\",\"applicationName\":\"Demo\"}");
            Files.writeString(app.resolveSibling("__main__.json"), MAIN);
            Files.writeString(app.resolve("helper.json"), "{\"operations\":[]}");
            String path = "/api/workspaces/ws/applications/demo";
            JSONObject operation = server.call("GET", path + "/templates/__main__", null)
                    .getJSONObject("data").getJSONArray("operations").getJSONObject(0);
            // Nested operations come back as children that carry their full operation path.
            assertEquals("operations[0].parameters.then[0]",
                    operation.getJSONArray("children").getJSONObject(0).getString("operationPath"));
            JSONObject edge = server.call("GET", path + "/graph", null).getJSONObject("data").getJSONArray("edges").getJSONObject(0);
            assertEquals("helper", edge.getString("to"));
            // The template list holds __main__ and helper, and here data is an array rather than
            // an object.
            assertEquals(2, server.call("GET", path + "/templates", null).getJSONArray("data").length());
            server.call("GET", path + "/templates/nope", null);
            assertEquals(404, server.status);
        }
    }

    @Test
    void servesCatalogs() throws Exception {
        try (TestServer server = new TestServer(folder)) {
            assertTrue(server.call("GET", "/api/operation-types/if", null).getJSONObject("data")
                    .getJSONObject("schema").getJSONArray("required").toList().contains("condition"));
            assertEquals(2, server.call("GET", "/api/guard-condition-types", null)
                    .getJSONObject("data").getJSONArray("guardConditionTypes").length());
            // An unknown operation type also gets 404 on its edit-schema route.
            server.call("GET", "/api/operation-types/nope/edit-schema", null);
            assertEquals(404, server.status);
        }
    }

    @Test
    void readsAndSetsTheUiLanguage() throws Exception {
        try (TestServer server = new TestServer(folder)) {
            assertEquals("en-US", server.call("GET", "/api/ui/language", null).getJSONObject("data").getString("language"));
            server.call("PUT", "/api/ui/language", new JSONObject().put("language", "ko-KR"));
            assertEquals("ko-KR", server.call("GET", "/api/ui/language", null).getJSONObject("data").getString("language"));
            // The language starts as en-US and a PUT changes it; a POST with an unsupported code
            // gets 400 with success false.
            JSONObject bad = server.call("POST", "/api/ui/language", new JSONObject().put("language", "xx"));
            assertEquals(400, server.status);
            assertFalse(bad.getBoolean("success"));
        }
    }

    /**
     * Arguments come in pairs of entry name and entry text, so each entry uses index i for the
     * name and i + 1 for the text.
     */
    static byte[] zip(String... namesAndTexts) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the ZipOutputStream at the end of the try writes the archive's central
        // directory, so the bytes are read only afterwards; read earlier, they would not form a
        // complete zip.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                zip.putNextEntry(new ZipEntry(namesAndTexts[i]));
                zip.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return bytes.toByteArray();
    }

    static JSONObject importZip(TestServer server, byte[] archive) throws Exception {
        // The body is a single multipart part named file. The CRLF before the closing boundary
        // separates it from the archive bytes, and the boundary's two trailing dashes end the
        // body.
        String boundary = "----workbench";
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"app.zip\"\r\n"
                + "Content-Type: application/zip\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(archive);
        body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        // The body is raw multipart bytes rather than JSON, so the request is built here and
        // passed to server.send.
        return server.send(HttpRequest.newBuilder(URI.create(server.base + "/api/workspaces/ws/applications/import"))
                .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())).build());
    }
}
