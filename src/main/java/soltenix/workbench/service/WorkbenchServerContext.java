/*
 * Handed to each WorkbenchServerExtension during start. It gives extensions the Javalin app, the
 * config store, execution control and the same JSON response envelopes the built-in routes use. It
 * also manages route authentication: one authenticator per audience, plus routes bound to an
 * audience, all of which must be registered before WorkbenchServer calls
 * freezeRouteAuthentication. A wrapped handler authenticates each call itself.
 * authenticateRegisteredRoute lets an earlier step run the same check and store the verified
 * principal on the request, so the handler reuses it instead of authenticating again.
 */
package soltenix.workbench.service;

import io.javalin.Javalin;
import io.javalin.http.Context;
import io.javalin.http.Handler;
import io.javalin.http.HandlerType;
import io.javalin.http.UnauthorizedResponse;
import io.javalin.routing.HandlerEntry;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class WorkbenchServerContext {
    private final Javalin app;
    /**
     * Volatile because freezeRouteAuthentication swaps in an immutable copy, while
     * authenticateRoute reads the map without holding the lock.
     */
    private volatile Map<String, RouteAuthenticator> routeAuthenticators = new HashMap<>();
    /**
     * Read and written only inside synchronized methods.
     */
    private boolean authenticationFrozen;
    private final List<AuthenticatedRoutePolicy> authenticatedRoutes = new ArrayList<>();
    /**
     * The key includes a random UUID, so each context instance has its own request attribute name.
     */
    private final String verifiedAttribute = WorkbenchServerContext.class.getName() + UUID.randomUUID();
    private final WorkbenchConfigStore configStore;
    private final WorkbenchApplicationSupport applicationSupport;
    private final WorkbenchExecutionManager executionManager;
    private final WorkbenchRunStore runStore;

    /**
     * Links a route to its audience by holding the exact wrapped Handler instance. Matching is
     * done by object identity, not by path.
     */
    private static final class AuthenticatedRoutePolicy {
        final HandlerType method;
        final Handler handler;
        final String audience;

        AuthenticatedRoutePolicy(HandlerType method, Handler handler, String audience) {
            this.method = method;
            this.handler = handler;
            this.audience = audience;
        }
    }

    @FunctionalInterface
    public interface AuthenticatedRoute {
        void handle(Context request, VerifiedRoutePrincipal principal) throws Exception;
    }

    /**
     * Returns false when no authenticated routes exist, when no handler matches, or when the first
     * matching handler is not one registered here. Only the first matching entry is compared
     * against the policies. Returns true only after authentication succeeds; a failed
     * authentication throws UnauthorizedResponse instead of returning false.
     */
    public boolean authenticateRegisteredRoute(Context request) throws Exception {
        if (authenticatedRoutes.isEmpty()) return false;
        String uri = request.path();
        String prefix = request.contextPath();
        // The context path is removed before matching. For example, with a context path of "/wb",
        // the path "/wb/api/x" is matched as "/api/x".
        if (uri.startsWith(prefix)) uri = uri.substring(prefix.length());
        List<HandlerEntry> entries =
                app.javalinServlet().getMatcher().findEntries(request.method(), uri);
        if (entries.isEmpty()) return false;
        Handler selected = entries.get(0).getHandler();
        AuthenticatedRoutePolicy matched = null;
        for (AuthenticatedRoutePolicy route : authenticatedRoutes) {
            // The loop does not stop at the first hit, so if several policies match, the last one
            // registered wins.
            if (route.method == request.method() && route.handler == selected) matched = route;
        }
        if (matched == null) return false;
        VerifiedRoutePrincipal principal = authenticateRoute(request, matched.audience);
        // Caching the principal lets the wrapped handler's own authenticateRoute call reuse it
        // instead of calling the authenticator a second time.
        request.attribute(verifiedAttribute, principal);
        return true;
    }

    /**
     * Rejects registration after freezing, a blank audience, a null authenticator, and a second
     * authenticator for an audience that already has one.
     */
    public synchronized void registerRouteAuthenticator(String audience,
                                                        RouteAuthenticator authenticator) {
        if (authenticationFrozen) throw new IllegalStateException("Route authentication is frozen");
        if (audience == null || audience.isBlank()) throw new IllegalArgumentException("Audience is required");
        Objects.requireNonNull(authenticator);
        if (routeAuthenticators.putIfAbsent(audience, authenticator) != null) {
            throw new IllegalStateException("Audience already registered");
        }
    }

    synchronized void freezeRouteAuthentication() {
        // Map.copyOf makes an immutable snapshot, so the authenticator set cannot change once
        // serving begins.
        routeAuthenticators = Map.copyOf(routeAuthenticators);
        authenticationFrozen = true;
    }

    public synchronized void registerAuthenticatedRoute(HandlerType method, String path,
            String requiredAudience, AuthenticatedRoute handler) {
        if (requiredAudience == null || requiredAudience.isBlank()) {
            throw new IllegalArgumentException("Audience is required");
        }
        if (authenticationFrozen) throw new IllegalStateException("Route authentication is frozen");
        Objects.requireNonNull(handler);
        if (path == null || !path.startsWith("/") || path.contains("*")) {
            throw new IllegalArgumentException("Explicit route path required");
        }
        // Every call runs authenticateRoute, which returns the cached principal if an earlier step
        // already verified this request.
        Handler wrapped = request ->
                handler.handle(request, authenticateRoute(request, requiredAudience));
        app.addHandler(method, path, wrapped);
        // The wrapped handler itself is stored, because authenticateRegisteredRoute matches
        // policies by handler identity.
        authenticatedRoutes.add(new AuthenticatedRoutePolicy(method, wrapped, requiredAudience));
    }

    /**
     * A cached principal is still checked against the audience and expiry, so a principal verified
     * for audience A does not pass a route that requires audience B. An expiry equal to the
     * current instant already fails the check.
     */
    VerifiedRoutePrincipal authenticateRoute(Context request, String audience) throws Exception {
        VerifiedRoutePrincipal principal = request == null ? null
                : (VerifiedRoutePrincipal) request.attribute(verifiedAttribute);
        if (principal == null) {
            RouteAuthenticator verifier = routeAuthenticators.get(audience);
            // With no authenticator registered for the audience, principal stays null and the
            // request is rejected.
            principal = verifier == null ? null : verifier.authenticate(request, audience);
        }
        if (principal == null || !audience.equals(principal.audience())
                || !principal.expiresAt().isAfter(Instant.now())) {
            throw new UnauthorizedResponse();
        }
        return principal;
    }

    WorkbenchServerContext(
            Javalin app,
            WorkbenchConfigStore configStore,
            WorkbenchApplicationSupport applicationSupport,
            WorkbenchExecutionManager executionManager,
            WorkbenchRunStore runStore) {
        this.app = app;
        this.configStore = configStore;
        this.applicationSupport = applicationSupport;
        this.executionManager = executionManager;
        this.runStore = runStore;
    }

    public Javalin app() {
        return app;
    }

    public WorkbenchConfigStore configStore() {
        return configStore;
    }

    JSONObject loadApplication(String workspaceId, String applicationId, String localeTag) {
        JSONObject snapshot = applicationSupport.load(workspaceId, applicationId, localeTag);
        // The snapshot is reparsed into a new object, so the caller can edit it without changing
        // what applicationSupport returned.
        return new JSONObject(snapshot.toString());
    }

    WorkbenchExecutionSession startExecution(JSONObject snapshot, String targetId,
                                             JSONObject variables) {
        return executionManager.start(snapshot, targetId, variables);
    }

    WorkbenchExecutionSession startExecution(JSONObject snapshot, String targetId,
                                             JSONObject variables,
                                             JSONObject runMetadata) {
        return executionManager.start(snapshot, targetId, variables, runMetadata);
    }

    JSONObject runtimeHealth(String targetId) {
        return executionManager.health(targetId);
    }

    WorkbenchExecutionSession executionSession(String sessionId) {
        return executionManager.get(sessionId);
    }

    JSONObject executionReport(String sessionId) {
        WorkbenchExecutionSession session = executionManager.get(sessionId);
        // Returns null when the session id is unknown.
        return session == null ? null : session.reportJson();
    }

    public JSONObject startExternalExecution(JSONObject snapshot, String targetId,
                                             JSONObject variables, JSONObject runMetadata,
                                             String tracePolicy) {
        return executionManager.start(snapshot, targetId, variables, runMetadata, tracePolicy).summaryJson();
    }

    public JSONObject externalExecutionSummary(String sessionId) {
        var execution = executionManager.get(sessionId);
        return execution == null ? null : execution.summaryJson();
    }

    public JSONObject externalExecutionEvents(String sessionId, int after) {
        var execution = executionManager.get(sessionId);
        if (execution == null) return null;
        JSONArray events = new JSONArray();
        // A negative value is raised to 0 before the lookup; for example, after = -5 becomes 0.
        for (JSONObject event : execution.eventsAfter(Math.max(0, after))) events.put(event);
        JSONObject result = execution.summaryJson();
        result.put("events", events);
        return result;
    }

    public JSONObject stopExternalExecution(String sessionId) {
        // Returns null for an unknown session, so callers can tell "not found" apart from the
        // result of stopping.
        return executionManager.get(sessionId) == null ? null : executionManager.stop(sessionId);
    }

    public JSONObject externalExecutionReport(String sessionId) {
        var execution = executionManager.get(sessionId);
        return execution == null ? null : execution.reportJson();
    }

    public JSONObject externalRuntimeHealth(String targetId) {
        return executionManager.health(targetId);
    }

    WorkbenchRunStore runStore() {
        return runStore;
    }

    /**
     * Produces {"success":true,"data":...,"error":null}, with null data written as JSON null. The
     * HTTP status is left as it is.
     */
    public void ok(Context ctx, Object data) {
        JSONObject envelope = new JSONObject();
        envelope.put("success", true);
        envelope.put("data", data == null ? JSONObject.NULL : data);
        envelope.put("error", JSONObject.NULL);
        ctx.contentType("application/json").result(envelope.toString());
    }

    public void fail(Context ctx, int status, String code, String message) {
        fail(ctx, status, code, message, new JSONObject());
    }

    /**
     * For code "X", messageKey becomes "errors.X", and the message also appears under
     * messageArguments.message. Null details becomes {}.
     */
    public void fail(Context ctx, int status, String code, String message, JSONObject details) {
        JSONObject error = new JSONObject();
        error.put("code", code);
        error.put("messageKey", "errors." + code);
        error.put("messageArguments", new JSONObject().put("message", message));
        error.put("message", message);
        error.put("details", details == null ? new JSONObject() : details);
        JSONObject envelope = new JSONObject();
        envelope.put("success", false);
        envelope.put("data", JSONObject.NULL);
        envelope.put("error", error);
        ctx.status(status).contentType("application/json").result(envelope.toString());
    }
}
