/*
 * Exposes debug-session HTTP endpoints on Javalin and hands session work to the debug manager, but
 * builds the Run From Here start context itself. Each per-session handler first resolves the
 * session through debugOrFail, which has already written a 404 envelope when it returns null, so
 * the handler simply returns in that case. Start-context preparation loads the application
 * snapshot and resolves the template. It then finds the selected operation by its operationPath
 * with a depth-first search of children, and scans that operation's JSON for identifiers inside
 * ${...} expressions to list as required variables. Responses use the shared ok/fail envelopes,
 * except the event stream and the report download, which write raw bodies.
 */
package soltenix.workbench.service;

import static soltenix.workbench.service.WorkbenchHttpSupport.fail;
import static soltenix.workbench.service.WorkbenchHttpSupport.locale;
import static soltenix.workbench.service.WorkbenchHttpSupport.ok;
import static soltenix.workbench.service.WorkbenchHttpSupport.parseInt;
import static soltenix.workbench.service.WorkbenchHttpSupport.requestBody;
import static soltenix.workbench.service.WorkbenchRuntimeRequestSupport.runtimeTargetFromRequest;

import soltenix.interfaces.util.FailureDiagnostics;

import io.javalin.Javalin;
import io.javalin.http.Context;

import java.io.PrintWriter;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class WorkbenchDebugRoutes implements WorkbenchRouteGroup {
    /**
     * Captures the text between ${ and the first closing brace after it, so "${user.name}" yields
     * "user.name" as group 1.
     */
    private static final Pattern TEMPLATE_EXPR_PATTERN = Pattern.compile("\\$\\{([^}]+)}");
    /**
     * Applied to each captured expression, it finds every identifier-shaped run. In "user.name"
     * both "user" and "name" match, and in "count > 0" only "count" does, because identifiers
     * cannot start with a digit.
     */
    private static final Pattern IDENTIFIER_PATTERN = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");
    /**
     * Words the expression language treats as literals or operators; an identifier equal to one of
     * these is not reported as a variable.
     */
    private static final Set<String> EXPRESSION_KEYWORDS = Set.of("true", "false", "null", "nil", "and", "or", "not", "len", "size", "empty");

    private final WorkbenchDebugManager debugManager;
    private final WorkbenchApplicationSupport applicationSupport;
    private final WorkbenchRuntimeTargets runtimeTargets;

    WorkbenchDebugRoutes(WorkbenchDebugManager debugManager,
                         WorkbenchApplicationSupport applicationSupport,
                         WorkbenchRuntimeTargets runtimeTargets) {
        this.debugManager = debugManager;
        this.applicationSupport = applicationSupport;
        this.runtimeTargets = runtimeTargets;
    }

    @Override
    public void register(Javalin app) {
        // Shared prefix for the two routes that act on an application; the other routes address a
        // session by id or the active session of a runtime target.
        String application = "/api/workspaces/{workspaceId}/applications/{applicationId}";
        app.post(application + "/debug/prepare-start-context", this::handlePrepareDebugStartContext);
        app.post(application + "/debug-sessions", this::handleStartDebugSession);
        // The active-session routes pick their runtime target from the targetId query parameter on
        // GET and from the request body on stop.
        app.get("/api/debug/active", this::handleActiveDebugSession);
        app.post("/api/debug/active/stop", this::handleStopActiveDebugSession);
        app.get("/api/debug/sessions/{sessionId}", this::handleDebugSummary);
        app.post("/api/debug/sessions/{sessionId}/commands", this::handleDebugCommand);
        app.post("/api/debug/sessions/{sessionId}/stop", this::handleStopDebugSession);
        app.get("/api/debug/sessions/{sessionId}/snapshot", this::handleDebugSnapshot);
        app.get("/api/debug/sessions/{sessionId}/events", this::handleDebugEvents);
        app.get("/api/debug/sessions/{sessionId}/events/stream", this::handleDebugEventStream);
        app.get("/api/debug/sessions/{sessionId}/report", this::handleDebugReport);
    }

    /**
     * Builds the context a client needs before starting a debug run at a chosen operation; it only
     * reads the snapshot and starts nothing.
     */
    private void handlePrepareDebugStartContext(Context ctx) {
        try {
            JSONObject snapshot = applicationSupport.loadFromPath(ctx, locale(ctx));
            // The body must be a JSON object; an empty or malformed body throws here and is
            // reported as a 400 by the catch below.
            JSONObject request = new JSONObject(ctx.body());
            String templateId = request.optString("templateId", "");
            // A blank templateId falls back to the application's mainTemplateId. If the
            // application entry or that field is absent, an empty id is passed on and
            // resolveTemplate decides.
            if (templateId.trim().isEmpty()) {
                JSONObject application = snapshot.optJSONObject("application");
                templateId = application == null ? "" : application.optString("mainTemplateId", "");
            }
            JSONObject template = applicationSupport.resolveTemplate(snapshot, templateId);
            // Only an unresolved template yields 404. An operationPath that matches nothing does
            // not fail; it gives a null selectedOperation and empty variable and override lists.
            if (template == null) {
                fail(ctx, 404, "TEMPLATE_NOT_FOUND", "Template is not loaded.");
                return;
            }
            String operationPath = request.optString("operationPath", "");
            // findOperationNode signals no match with JSONObject.NULL, which operationNodeOrNull
            // turns into Java null so the collectors below treat it as absent.
            JSONObject selectedOperation = operationNodeOrNull(findOperationNode(template.optJSONArray("operations"), operationPath));
            JSONArray templateParameters = template.optJSONArray("parameters");
            JSONArray templateVariables = template.optJSONArray("variables");
            JSONArray referencedVariables = collectReferencedVariables(selectedOperation);
            JSONArray operationParameterOverrides = collectOperationParameterOverrides(selectedOperation);
            JSONObject result = new JSONObject();
            result.put("templateId", templateId);
            result.put("operationPath", operationPath);
            // templateParameters and parameters carry the same array, as do templateVariables and
            // variables. A missing template array becomes an empty one rather than an absent key.
            result.put("templateParameters", templateParameters == null ? new JSONArray() : templateParameters);
            result.put("templateVariables", templateVariables == null ? new JSONArray() : templateVariables);
            result.put("requiredVariables", referencedVariables);
            // No optional variables are computed; every referenced name goes into
            // requiredVariables.
            result.put("optionalVariables", new JSONArray());
            result.put("operationParameterOverrides", operationParameterOverrides);
            result.put("parameters", templateParameters == null ? new JSONArray() : templateParameters);
            result.put("variables", templateVariables == null ? new JSONArray() : templateVariables);
            // JSONObject.NULL keeps the key present as JSON null, since putting a Java null would
            // remove the key from the object.
            result.put("selectedOperation", selectedOperation == null ? JSONObject.NULL : selectedOperation);
            JSONArray warnings = new JSONArray();
            // Warnings come from plain substring checks on the path and from whether any variables
            // were referenced; several can apply at once.
            if (operationPath.contains(".guards.probe[")) {
                warnings.put("guards.probe is generated at runtime and cannot be used as a Run From Here entry.");
            }
            if (operationPath.contains(".parameters.")) {
                warnings.put("Nested Run From Here executes the selected branch slice without replaying skipped parent conditions.");
            }
            if (referencedVariables.length() > 0) {
                warnings.put("Run From Here may require referenced variables that are normally produced by skipped earlier steps.");
            }
            result.put("warnings", warnings);
            ok(ctx, result);
        } catch (Exception e) {
            Logger.getLogger("WorkbenchDebugRoutes").log(Level.WARNING, "Failure: {0}", FailureDiagnostics.describe(e));
            fail(ctx, 400, "DEBUG_CONTEXT_FAILED", "Failed to prepare debug start context: " + e.getMessage());
        }
    }

    /**
     * Absent optional body fields reach debugManager.start as null objects or empty strings;
     * checking how they combine is left to the manager.
     */
    private void handleStartDebugSession(Context ctx) {
        try {
            JSONObject snapshot = applicationSupport.loadFromPath(ctx, locale(ctx));
            JSONObject request = new JSONObject(ctx.body());
            WorkbenchDebugSession debugSession = debugManager.start(snapshot,
                    runtimeTargetFromRequest(request, runtimeTargets),
                    request.optJSONObject("variables"),
                    request.optString("templateId", ""),
                    request.optString("operationPath", ""),
                    request.optJSONObject("parameterOverrides"),
                    request.optJSONArray("breakpoints"),
                    request.optString("tracePolicy", ""));
            ok(ctx, debugSession.summaryJson());
        } catch (Exception e) {
            Logger.getLogger("WorkbenchDebugRoutes").log(Level.WARNING, "Failure: {0}", FailureDiagnostics.describe(e));
            fail(ctx, 400, "DEBUG_START_FAILED", "Failed to start debug session: " + e.getMessage());
        }
    }

    private void handleActiveDebugSession(Context ctx) {
        try {
            // A synthetic request object lets the GET route reuse runtimeTargetFromRequest;
            // without a targetId query parameter the object stays empty.
            JSONObject request = new JSONObject();
            String targetId = ctx.queryParam("targetId");
            if (targetId != null) {
                request.put("targetId", targetId);
            }
            ok(ctx, debugManager.active(runtimeTargetFromRequest(request, runtimeTargets)));
        } catch (Exception e) {
            Logger.getLogger("WorkbenchDebugRoutes").log(Level.WARNING, "Failure: {0}", FailureDiagnostics.describe(e));
            fail(ctx, 400, "DEBUG_ACTIVE_FAILED", "Failed to load active debug session: " + e.getMessage());
        }
    }

    private void handleStopActiveDebugSession(Context ctx) {
        try {
            // requestBody turns an empty body into an empty object, so stopping without a body
            // still resolves a target.
            ok(ctx, debugManager.stopActive(runtimeTargetFromRequest(requestBody(ctx), runtimeTargets)));
        } catch (Exception e) {
            Logger.getLogger("WorkbenchDebugRoutes").log(Level.WARNING, "Failure: {0}", FailureDiagnostics.describe(e));
            fail(ctx, 400, "DEBUG_ACTIVE_STOP_FAILED", "Failed to stop active debug session: " + e.getMessage());
        }
    }

    private void handleDebugSummary(Context ctx) {
        WorkbenchDebugSession debugSession = debugOrFail(ctx);
        if (debugSession != null) {
            ok(ctx, debugSession.summaryJson());
        }
    }

    private void handleDebugCommand(Context ctx) {
        WorkbenchDebugSession debugSession = debugOrFail(ctx);
        if (debugSession == null) {
            return;
        }
        try {
            // The body is forwarded as the command object; invalid JSON or a rejected command
            // becomes a 400 DEBUG_COMMAND_FAILED.
            ok(ctx, debugManager.sendCommand(debugSession.getSessionId(), new JSONObject(ctx.body())));
        } catch (Exception e) {
            Logger.getLogger("WorkbenchDebugRoutes").log(Level.WARNING, "Failure: {0}", FailureDiagnostics.describe(e));
            fail(ctx, 400, "DEBUG_COMMAND_FAILED", "Failed to send debug command: " + e.getMessage());
        }
    }

    private void handleStopDebugSession(Context ctx) {
        WorkbenchDebugSession debugSession = debugOrFail(ctx);
        if (debugSession != null) {
            ok(ctx, debugManager.stop(debugSession.getSessionId()));
        }
    }

    private void handleDebugSnapshot(Context ctx) {
        WorkbenchDebugSession debugSession = debugOrFail(ctx);
        if (debugSession != null) {
            ok(ctx, debugManager.snapshot(debugSession.getSessionId()));
        }
    }

    private void handleDebugEvents(Context ctx) {
        WorkbenchDebugSession debugSession = debugOrFail(ctx);
        if (debugSession == null) {
            return;
        }
        // A missing or non-numeric after parameter falls back to 0, so the first poll asks for
        // events from the start of the session's log.
        int after = parseInt(ctx.queryParam("after"), 0);
        JSONArray events = new JSONArray();
        for (JSONObject event : debugSession.eventsAfter(after)) {
            events.put(event);
        }
        // The reply merges the current summary with the batch, so a polling client gets status and
        // new events in one call.
        JSONObject result = debugSession.summaryJson();
        result.put("events", events);
        ok(ctx, result);
    }

    /**
     * Serves events as server-sent events by polling the session, holding the request thread until
     * the session ends.
     */
    private void handleDebugEventStream(Context ctx) {
        WorkbenchDebugSession debugSession = debugOrFail(ctx);
        if (debugSession == null) {
            return;
        }
        // Status and SSE headers go straight to the servlet response before the first write,
        // because this handler writes the body itself instead of using the JSON envelope.
        ctx.res().setStatus(200);
        ctx.res().setContentType("text/event-stream; charset=utf-8");
        ctx.res().setHeader("Cache-Control", "no-cache");
        ctx.res().setHeader("Connection", "keep-alive");
        int lastSequence = parseInt(ctx.queryParam("after"), 0);
        try {
            PrintWriter writer = ctx.res().getWriter();
            while (true) {
                List<JSONObject> events = debugSession.eventsAfter(lastSequence);
                for (JSONObject event : events) {
                    // The cursor moves to the highest sequence seen; an event without a sequence
                    // leaves it unchanged. Starting at after=0 with events 1, 2 and 3, the cursor
                    // becomes 3 and the next poll asks for events after 3.
                    lastSequence = Math.max(lastSequence, event.optInt("sequence", lastSequence));
                    // Each event becomes one SSE frame: an event line, a data line with the JSON,
                    // and a blank line that ends the frame.
                    writer.write("event: debug-event\n");
                    writer.write("data: " + event.toString() + "\n\n");
                }
                if (events.isEmpty()) {
                    // An SSE comment, which clients ignore, so that a closed client is noticed
                    // while no events come.
                    writer.write(":\n\n");
                }
                writer.flush();
                // A closed client shows only as the writer's error flag, and ends the stream.
                if (writer.checkError()) {
                    break;
                }
                // The loop ends only when the session is terminal and this poll found nothing, so
                // events written just before termination are sent first. With two pending events
                // at termination, one pass writes them and the next, empty pass breaks.
                if (debugSession.isTerminal() && events.isEmpty()) {
                    break;
                }
                // Polls every half second between batches.
                Thread.sleep(500L);
            }
        } catch (Exception e) {
            // Once streaming has begun, failures such as an interrupted sleep are only logged; no
            // error envelope is written into the stream.
            Logger.getLogger("WorkbenchDebugRoutes").log(Level.WARNING, "Failure: {0}", FailureDiagnostics.describe(e));
        }
    }

    /**
     * The report is sent as a pretty-printed JSON file download named after the session id, not
     * wrapped in the ok envelope.
     */
    private void handleDebugReport(Context ctx) {
        WorkbenchDebugSession debugSession = debugOrFail(ctx);
        if (debugSession != null) {
            ctx.contentType("application/json; charset=utf-8")
                    .header("Content-Disposition", "attachment; filename=\"soltenix-debug-report-" + debugSession.getSessionId() + ".json\"")
                    .result(debugSession.reportJson().toString(2));
        }
    }

    /**
     * Returns the session named by the sessionId path parameter, or writes a 404 envelope and
     * returns null. Callers must stop on null so they do not write a second response.
     */
    private WorkbenchDebugSession debugOrFail(Context ctx) {
        WorkbenchDebugSession debugSession = debugManager.get(ctx.pathParam("sessionId"));
        if (debugSession == null) {
            fail(ctx, 404, "DEBUG_SESSION_NOT_FOUND", "Debug session is not loaded.");
            return null;
        }
        return debugSession;
    }

    /**
     * Searches each top-level operation depth-first and returns the first match; a null array or
     * blank path returns JSONObject.NULL without searching.
     */
    private Object findOperationNode(JSONArray operations, String operationPath) {
        if (operations == null || operationPath == null || operationPath.trim().isEmpty()) {
            return JSONObject.NULL;
        }
        for (int i = 0; i < operations.length(); i++) {
            JSONObject found = findOperationNodeRecursive(operations.optJSONObject(i), operationPath);
            if (found != null) {
                return found;
            }
        }
        return JSONObject.NULL;
    }

    private JSONObject operationNodeOrNull(Object value) {
        return value instanceof JSONObject ? (JSONObject) value : null;
    }

    /**
     * Matches the node's own operationPath field exactly, then descends into children. The match
     * is returned as a copy re-parsed from its text, so edits to the result do not touch the
     * template snapshot.
     */
    private JSONObject findOperationNodeRecursive(JSONObject operation, String operationPath) {
        if (operation == null) {
            return null;
        }
        if (operationPath.equals(operation.optString("operationPath", ""))) {
            return new JSONObject(operation.toString());
        }
        JSONArray children = operation.optJSONArray("children");
        // A node whose children value is missing or not an array ends this branch.
        if (children == null) {
            return null;
        }
        for (int i = 0; i < children.length(); i++) {
            JSONObject found = findOperationNodeRecursive(children.optJSONObject(i), operationPath);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Lists each key of the selected operation's parameters object with its current value, all
     * flagged required. A missing operation or a parameters value that is not an object gives an
     * empty array.
     */
    private JSONArray collectOperationParameterOverrides(JSONObject operation) {
        JSONArray array = new JSONArray();
        JSONObject parameters = operation == null ? null : operation.optJSONObject("parameters");
        if (parameters == null) {
            return array;
        }
        for (String key : parameters.keySet()) {
            array.put(new JSONObject()
                    .put("name", key)
                    .put("currentValue", parameters.opt(key))
                    .put("required", true)
                    .put("source", "selectedOperation.parameters"));
        }
        return array;
    }

    private JSONArray collectReferencedVariables(JSONObject operation) {
        // A LinkedHashSet drops repeated names while keeping first-seen order, so a variable used
        // in several steps appears once.
        LinkedHashSet<String> names = new LinkedHashSet<>();
        collectReferencedVariables(operation, names);
        JSONArray array = new JSONArray();
        for (String name : names) {
            array.put(new JSONObject()
                    .put("name", name)
                    .put("source", "selectedOperationSlice")
                    .put("required", true));
        }
        return array;
    }

    // Walks the JSON tree and collects identifiers used inside ${...} expressions, skipping expression keywords.
    private void collectReferencedVariables(Object value, Set<String> names) {
        if (value == null || value == JSONObject.NULL) {
            return;
        }
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            for (String key : object.keySet()) {
                // sourceRef is never scanned. Children are skipped in this pass and visited
                // afterwards, so names from a node's own fields come before names from its nested
                // steps.
                if ("sourceRef".equals(key) || "children".equals(key)) {
                    continue;
                }
                collectReferencedVariables(object.opt(key), names);
            }
            JSONArray children = object.optJSONArray("children");
            if (children != null) {
                collectReferencedVariables(children, names);
            }
            return;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) {
                collectReferencedVariables(array.opt(i), names);
            }
            return;
        }
        // Only strings are scanned; numbers, booleans and other scalars contribute nothing.
        if (value instanceof String) {
            Matcher expressionMatcher = TEMPLATE_EXPR_PATTERN.matcher((String) value);
            while (expressionMatcher.find()) {
                // Example: "${count > 0 and flag}" captures "count > 0 and flag", which yields
                // count, and, flag; "and" is a keyword, leaving count and flag.
                Matcher identifierMatcher = IDENTIFIER_PATTERN.matcher(expressionMatcher.group(1));
                while (identifierMatcher.find()) {
                    String name = identifierMatcher.group();
                    if (!EXPRESSION_KEYWORDS.contains(name)) {
                        names.add(name);
                    }
                }
            }
        }
    }
}
