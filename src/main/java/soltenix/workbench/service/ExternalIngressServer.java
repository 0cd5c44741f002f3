/*
 * Runs a separate Javalin listener serving only routes registered through it, each authenticated
 * per request. Both constructors install the same rejection writer and a before-filter that marks
 * responses no-store, refuses declared bodies above 262,144 bytes with 413, and authenticates the
 * matched route; the first also answers 503 while its flag is off. Route authentication is frozen
 * after registration. start allows only loopback names; startExplicitBind takes any address.
 */
package soltenix.workbench.service;

import io.javalin.Javalin;
import io.javalin.http.Context;
import io.javalin.http.Handler;
import io.javalin.http.HandlerType;

import java.net.InetAddress;
import java.util.Objects;
import java.util.Set;
import java.util.function.BooleanSupplier;

/** Dedicated listener exposing only the External Ingress API. */
public final class ExternalIngressServer implements AutoCloseable {

    private final Javalin app;

    public ExternalIngressServer(WorkbenchServerExtension routes, BooleanSupplier enabled) {
        Objects.requireNonNull(routes);
        Objects.requireNonNull(enabled);
        app = Javalin.create();
        WorkbenchServerContext server = new WorkbenchServerContext(app, null, null, null, null);
        app.exception(SensitiveRouteSupport.Rejected.class, (error, ctx) -> writeRejection(error, ctx));
        app.before(ctx -> {
            ctx.header("Cache-Control", "no-store");
            // Read on every request, so the listener can be switched off without stopping it.
            if (!enabled.getAsBoolean()) throw new SensitiveRouteSupport.Rejected(503);
            // Only a declared Content-Length is compared; 262,144 bytes is 256 KiB.
            if (ctx.req().getContentLengthLong() > 262_144L)
                throw new SensitiveRouteSupport.Rejected(413);
            server.authenticateRegisteredRoute(ctx);
        });
        routes.register(server);
        // Follows registration, so extensions register all routes above.
        server.freezeRouteAuthentication();
    }

    public ExternalIngressServer(RouteAuthenticator verifier, Handler submit,
            Handler event, Handler run) {
        Objects.requireNonNull(verifier);
        Objects.requireNonNull(submit);
        Objects.requireNonNull(event);
        Objects.requireNonNull(run);
        app = Javalin.create();
        WorkbenchServerContext server = new WorkbenchServerContext(app, null, null, null, null);
        app.exception(SensitiveRouteSupport.Rejected.class, (error, ctx) -> writeRejection(error, ctx));
        app.before(ctx -> {
            ctx.header("Cache-Control", "no-store");
            if (ctx.req().getContentLengthLong() > 262_144L) throw new SensitiveRouteSupport.Rejected(413);
            server.authenticateRegisteredRoute(ctx);
        });
        // All four routes share this audience and the authenticator built from verifier; handlers
        // get the context, not the principal.
        String audience = "ingress:v1";
        String root = "/api/external/v1";
        server.registerRouteAuthenticator(audience, SensitiveRouteSupport.authenticator(verifier));
        // Run submissions and webhook deliveries both go to submit.
        for (String path : new String[] {
            root + "/runs", root + "/webhooks/{endpointId}" }) {
            server.registerAuthenticatedRoute(HandlerType.POST, path, audience,
                (ctx, principal) -> SensitiveRouteSupport.handler(submit).handle(ctx));
        }
        server.registerAuthenticatedRoute(HandlerType.GET, root + "/events/{eventId}", audience,
            (ctx, principal) -> SensitiveRouteSupport.handler(event).handle(ctx));
        server.registerAuthenticatedRoute(HandlerType.GET, root + "/runs/{runId}", audience,
            (ctx, principal) -> SensitiveRouteSupport.handler(run).handle(ctx));
        server.freezeRouteAuthentication();
    }

    public void start(String host, int port) {
        if (!Set.of("127.0.0.1", "::1", "localhost").contains(host))
            throw new IllegalArgumentException("Ingress host must be loopback");
        app.start(host, port);
    }

    /**
     * No loopback check: the address's textual IP is used as given.
     */
    public void startExplicitBind(InetAddress address, int port) {
        app.start(Objects.requireNonNull(address).getHostAddress(), port);
    }

    public int port() { return app.port(); }

    @Override
    public void close() { app.stop(); }

    /**
     * The body is {"error": code} with the rejection's status.
     */
    private static void writeRejection(SensitiveRouteSupport.Rejected error, Context ctx) {
        ctx.header("Cache-Control", "no-store")
            .status(error.status)
            .contentType("application/json")
            .result("{\"error\":\"" + error.code + "\"}");
    }
}
