package soltenix.workbench.example;

import soltenix.workbench.core.WorkbenchApplicationAnalyzer;
import soltenix.workbench.service.ApplicationDocument;
import soltenix.workbench.service.ApplicationSkeletonFactory;
import soltenix.workbench.service.ExternalIngressServer;
import soltenix.workbench.service.RouteAuthenticator;
import soltenix.workbench.service.SensitiveRouteSupport;
import soltenix.workbench.service.VerifiedRoutePrincipal;
import soltenix.workbench.service.WorkbenchRunArchives;
import soltenix.workbench.service.WorkbenchServer;
import soltenix.workbench.service.WorkbenchServerContext;
import soltenix.workbench.service.WorkbenchServerOptions;

import io.javalin.http.HandlerType;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The host's part of using the service as a library: a WorkbenchServer whose builtin target is a
 * runtime (the stand-in), one extension with an authenticator and authenticated routes that start
 * and read back an external execution, and an ExternalIngressServer that lists the run archive.
 */
public final class WorkbenchLibraryExample implements AutoCloseable {
    static final String AUDIENCE = "example";

    final WorkbenchServer server;
    final ExternalIngressServer ingress;
    private WorkbenchServerContext context;

    /** args: --port, --ingress-port, --config (as for the service), --runtime, --runtime-token, --api-key. */
    public WorkbenchLibraryExample(String[] args) {
        Map<String, String> options = new LinkedHashMap<>();
        for (String arg : args) {
            options.put(arg.replaceFirst("=.*", ""), arg.replaceFirst("^[^=]*=", ""));
        }
        WorkbenchServerOptions serverOptions = WorkbenchServerOptions.fromArgs(
                new String[] {"--no-open", "--port=" + options.get("--port"), "--config=" + options.get("--config")});
        JSONObject builtinTarget = new JSONObject().put("targetId", "stand-in").put("displayName", "Stand-in runtime")
                .put("transport", new JSONObject().put("type", "http").put("baseUrl", options.get("--runtime"))
                        .put("apiToken", options.get("--runtime-token")));
        RouteAuthenticator authenticator = bearer(options.get("--api-key"));
        server = new WorkbenchServer(serverOptions, List.of(server -> {
            context = server;
            SensitiveRouteSupport.install(server, path -> path.startsWith("/api/example/"));
            server.registerRouteAuthenticator(AUDIENCE, authenticator);
            server.registerAuthenticatedRoute(HandlerType.POST, "/api/example/runs", AUDIENCE, (ctx, principal) ->
                    server.ok(ctx, server.startExternalExecution(snapshot(ctx.body()), "stand-in",
                            new JSONObject(), new JSONObject().put("principal", principal.principal()), "")));
            server.registerAuthenticatedRoute(HandlerType.GET, "/api/example/runs/{sessionId}", AUDIENCE, (ctx, principal) ->
                    server.ok(ctx, new JSONObject()
                            .put("events", server.externalExecutionEvents(ctx.pathParam("sessionId"), 0))
                            .put("report", server.externalExecutionReport(ctx.pathParam("sessionId")))));
        }), null, builtinTarget);
        server.start();
        ingress = new ExternalIngressServer(ingressContext -> {
            ingressContext.registerRouteAuthenticator(AUDIENCE, SensitiveRouteSupport.authenticator(authenticator));
            ingressContext.registerAuthenticatedRoute(HandlerType.GET, "/api/external/v1/runs", AUDIENCE, (ctx, principal) ->
                    ingressContext.ok(ctx, WorkbenchRunArchives.configured(serverOptions.configPath).listRuns(new JSONObject())));
        }, () -> context != null);
        ingress.start("127.0.0.1", Integer.parseInt(options.get("--ingress-port")));
        System.out.println("Example ingress at http://127.0.0.1:" + ingress.port() + "/api/external/v1/runs");
    }

    public static void main(String[] args) {
        new WorkbenchLibraryExample(args);
    }

    /** Accepts "Authorization: Bearer <apiKey>" and refuses everything else. */
    static RouteAuthenticator bearer(String apiKey) {
        return (ctx, audience) -> ("Bearer " + apiKey).equals(ctx.header("Authorization"))
                ? VerifiedRoutePrincipal.verified("example-user", "example-tenant", Set.of("runs"), audience,
                        Instant.now().plus(Duration.ofMinutes(5)))
                : null;
    }

    /** A new application whose main template logs the request's message, analyzed into a snapshot. */
    static JSONObject snapshot(String body) throws Exception {
        String message = new JSONObject(body.isBlank() ? "{}" : body).optString("message", "hello");
        Map<String, JSONObject> files = new LinkedHashMap<>(ApplicationSkeletonFactory.create(
                "example", "Example", "Made by the library example", "example", false).files());
        files.get("__main__.json").put("operations", new JSONArray().put(new JSONObject().put("type", "log")
                .put("parameters", new JSONObject().put("message", message))));
        Path root = Files.createTempDirectory("workbench-example-");
        try {
            ApplicationDocument.of(files).writeTo(root);
            return new WorkbenchApplicationAnalyzer().analyze(root, "en-US");
        } finally {
            try (var paths = Files.walk(root)) {
                paths.sorted(java.util.Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            }
        }
    }

    @Override
    public void close() {
        ingress.close();
        server.close();
    }
}
