/*
 * Guards every request whose path the given predicate accepts, and turns any failure inside
 * wrapped route code into a bare status and error code. install registers two things: a
 * before-filter that rejects oversized bodies, repeated key headers, any Content-Encoding, any
 * query string and GET requests with bodies, and an exception mapper that renders Rejected as a
 * small JSON error. handler and authenticator wrap route code so that any exception passes through
 * sanitize, which logs the real cause and keeps only a status. body reads the request stream under
 * the same MAX_BODY cap. Every path here sets Cache-Control to no-store.
 */
package soltenix.workbench.service;

import soltenix.interfaces.util.FailureDiagnostics;

import io.javalin.http.Context;
import io.javalin.http.Handler;
import io.javalin.http.HttpResponseException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Shared request boundary checks for sensitive routes. */
public final class SensitiveRouteSupport {
    /**
     * Byte cap shared by the declared Content-Length checks and the streamed read in body (64 ×
     * 1024 = 65536).
     */
    public static final int MAX_BODY = 64 * 1024;

    private SensitiveRouteSupport() {
    }

    public static void install(WorkbenchServerContext server, Predicate<String> paths) {
        // Only Rejected gets this JSON rendering. The code is put into the JSON text unescaped,
        // and Rejected.code limits codes to uppercase letters, digits and underscores.
        server.app().exception(Rejected.class, (error, ctx) -> {
            ctx.header("Cache-Control", "no-store");
            ctx.status(error.status).contentType("application/json")
                    .result("{\"error\":\"" + error.code + "\"}");
        });
        server.app().before(ctx -> {
            // Paths the predicate rejects skip every check below.
            if (!paths.test(ctx.path())) return;
            ctx.header("Cache-Control", "no-store");
            // getContentLengthLong returns -1 when no length is declared, so chunked bodies pass
            // this check and are capped only if read through body.
            if (ctx.req().getContentLengthLong() > MAX_BODY) throw new Rejected(413);
            for (String name : List.of("Authorization","Origin","X-CSRF-Token","X-SolteNix-Connection-Permit",
                    "X-SolteNix-Request-Id","If-Match","Content-Type","Content-Encoding")) {
                // Rejects any of these headers sent more than once with 400, since ctx.header
                // exposes only one value and a second copy would otherwise go unchecked.
                if (Collections.list(ctx.req().getHeaders(name)).size() > 1) throw new Rejected(400);
            }
            // Even a single Content-Encoding header is refused, so an encoded body never reaches
            // the handlers.
            if (ctx.header("Content-Encoding") != null || ctx.req().getQueryString() != null) throw new Rejected(400);
            // A GET with a positive declared length or any Transfer-Encoding header counts as
            // carrying a body and gets 400.
            if ("GET".equals(ctx.req().getMethod()) && (ctx.req().getContentLengthLong() > 0
                    || ctx.header("Transfer-Encoding") != null)) throw new Rejected(400);
        });
    }

    /**
     * Wraps a route so that every exception leaves as a Rejected, with its status chosen by
     * sanitize.
     */
    public static Handler handler(Handler handler) {
        return ctx -> {
            ctx.header("Cache-Control", "no-store");
            try { handler.handle(ctx); }
            catch (Exception failure) { throw sanitize(failure); }
        };
    }

    /**
     * A null principal from the verifier becomes 401. That Rejected is caught below and returned
     * unchanged by sanitize.
     */
    public static RouteAuthenticator authenticator(RouteAuthenticator verifier) {
        return (ctx, audience) -> {
            ctx.header("Cache-Control", "no-store");
            try {
                VerifiedRoutePrincipal result = verifier.authenticate(ctx, audience);
                if (result == null) throw new Rejected(401);
                return result;
            } catch (Exception failure) { throw sanitize(failure); }
        };
    }

    /**
     * Maps a failure to a client status: a Rejected is returned as is, an HttpResponseException
     * keeps its status, SecurityException gives 403, IllegalArgumentException gives 400, and
     * anything else gives 503. A status outside 400–499 is forced to 503, so an
     * HttpResponseException carrying 302 or 500 ends as 503. The original failure is logged and
     * attached as the cause, but only status and code reach the response.
     */
    private static Rejected sanitize(Exception failure) {
        if (failure instanceof Rejected rejected) return rejected;
        int status = failure instanceof HttpResponseException http ? http.getStatus()
                : failure instanceof SecurityException ? 403
                : failure instanceof IllegalArgumentException ? 400 : 503;
        if (status < 400 || status >= 500) status = 503;
        Logger.getLogger("SensitiveRouteSupport").log(Level.WARNING,
                "Sensitive route failure mapped to " + status + ": {0}", FailureDiagnostics.describe(failure));
        return (Rejected) FailureDiagnostics.caused(new Rejected(status), failure);
    }

    public static byte[] body(Context ctx) throws IOException {
        if (ctx.req().getContentLengthLong() > MAX_BODY) throw new Rejected(413);
        if (ctx.header("Content-Encoding") != null) throw new Rejected(400);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096]; int count;
        // Each read asks for at most MAX_BODY + 1 − size bytes, so the buffer can grow to at most
        // one byte past the cap. For example, after 65536 bytes the next read requests 1 byte, and
        // if it arrives the size check throws 413.
        while ((count = ctx.req().getInputStream().read(buffer, 0, Math.min(buffer.length, MAX_BODY + 1 - output.size()))) != -1) {
            output.write(buffer, 0, count);
            if (output.size() > MAX_BODY) throw new Rejected(413);
        }
        return output.toByteArray();
    }

    /**
     * Built with suppression and stack traces disabled, so throwing it records no stack trace. The
     * public status and code fields are what the mapper in install writes.
     */
    public static final class Rejected extends RuntimeException {
        public final int status;
        public final String code;
        public Rejected(int status) { this(status, "CONNECTION_REQUEST_REJECTED"); }
        private Rejected(int status, String code) {
            super("Sensitive request rejected", null, false, false);
            this.status = status; this.code = code;
        }
        /**
         * The enum name must be 1–80 characters: an uppercase letter followed by uppercase
         * letters, digits or underscores. Any other name throws IllegalArgumentException instead
         * of producing a Rejected.
         */
        public static Rejected code(int status, Enum<?> code) {
            if (!code.name().matches("[A-Z][A-Z0-9_]{0,79}")) throw new IllegalArgumentException("Invalid error code");
            return new Rejected(status, code.name());
        }
    }
}
