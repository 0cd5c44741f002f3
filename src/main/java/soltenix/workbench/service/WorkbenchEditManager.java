/*
 * Holds template edit sessions in a concurrent map keyed by each session's own id. start creates
 * and registers one, get looks it up, and discard has the session discard its work before removing
 * it.
 */
package soltenix.workbench.service;

import soltenix.workbench.core.edit.TemplateEditSession;

import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

final class WorkbenchEditManager {
    private final Map<String, TemplateEditSession> sessions = new ConcurrentHashMap<>();

    TemplateEditSession start(Path applicationRoot, String localeTag) {
        TemplateEditSession session = new TemplateEditSession(applicationRoot, localeTag);
        sessions.put(session.getSessionId(), session);
        return session;
    }

    TemplateEditSession get(String sessionId) {
        // A null or blank id returns null before the lookup, which also keeps a null key away from
        // ConcurrentHashMap.get.
        return sessionId == null || sessionId.trim().isEmpty() ? null : sessions.get(sessionId);
    }

    JSONObject discard(String sessionId) {
        TemplateEditSession session = get(sessionId);
        if (session == null) {
            return null;
        }
        JSONObject result = session.discard();
        // Removal comes after the session's discard, so if discard throws, the session stays
        // registered.
        sessions.remove(sessionId);
        return result;
    }
}
