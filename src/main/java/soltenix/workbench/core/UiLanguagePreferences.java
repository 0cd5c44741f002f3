/*
 * Keeps the Workbench UI language in ui-language.json under ~/.soltenix/workbench, beside the
 * default Workbench config file.
 */
package soltenix.workbench.core;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** UI language preference of the local user. */
public final class UiLanguagePreferences {
    private static final List<String> SUPPORTED = List.of("en-US", "ko-KR");

    private UiLanguagePreferences() {
    }

    public static synchronized JSONObject read() {
        Path file = file();
        String language = SUPPORTED.get(0);
        String source = "default";
        if (Files.isRegularFile(file)) {
            try {
                String saved = new JSONObject(Files.readString(file, StandardCharsets.UTF_8)).optString("language", "");
                if (SUPPORTED.contains(saved)) {
                    language = saved;
                    source = "saved";
                }
            } catch (Exception unreadable) {
                source = "default";
            }
        }
        return new JSONObject().put("language", language).put("source", source)
                .put("supportedLanguages", new JSONArray(SUPPORTED));
    }

    /**
     * Saves payload.language, which must be one of the supported tags. post tells that the
     * request came as a POST rather than a PUT; it is recorded with the preference.
     */
    public static synchronized JSONObject update(JSONObject payload, boolean post) {
        String language = payload == null ? "" : payload.optString("language", "").trim();
        if (!SUPPORTED.contains(language)) {
            throw new IllegalArgumentException("Unsupported language: " + (language.isEmpty() ? "(missing)" : language));
        }
        try {
            Files.createDirectories(file().getParent());
            Files.writeString(file(), new JSONObject().put("language", language)
                    .put("updatedAt", Instant.now().toString())
                    .put("updatedBy", post ? "POST" : "PUT").toString(2), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return read();
    }

    private static Path file() {
        return Paths.get(System.getProperty("user.home"), ".soltenix", "workbench", "ui-language.json");
    }
}
