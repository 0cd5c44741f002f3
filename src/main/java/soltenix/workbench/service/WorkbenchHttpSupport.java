/*
 * Collects the request and response helpers the route groups share: tolerant body and integer
 * parsing, locale resolution that also sets Content-Language, and the JSON envelopes that every ok
 * or fail response uses.
 */
package soltenix.workbench.service;

import soltenix.interfaces.i18n.LocaleResolver;

import io.javalin.http.Context;

import org.json.JSONObject;

final class WorkbenchHttpSupport {
    private WorkbenchHttpSupport() {
    }

    /**
     * An empty or whitespace-only body becomes an empty object, but a non-empty body that is not a
     * JSON object still throws.
     */
    static JSONObject requestBody(Context ctx) {
        return ctx.body() == null || ctx.body().trim().isEmpty()
                ? new JSONObject()
                : new JSONObject(ctx.body());
    }

    /**
     * Trims before parsing, so " 12 " gives 12, while null, blank or non-numeric text such as
     * "abc" gives the fallback.
     */
    static int parseInt(String value, int fallback) {
        if (value == null || value.trim().isEmpty()) {
            return fallback;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /**
     * Returns the first value that is not blank, trimmed, or an empty string when none qualifies
     * or the array itself is null.
     */
    static String firstNonEmpty(String... values) {
        if (values == null) {
            return "";
        }
        for (String value : values) {
            if (value != null && !value.trim().isEmpty()) {
                return value.trim();
            }
        }
        return "";
    }

    /**
     * A non-blank locale query parameter wins over the Accept-Language header, and the chosen tag
     * is echoed in the Content-Language response header.
     */
    static String locale(Context ctx) {
        String queryLocale = ctx.queryParam("locale");
        String locale = queryLocale != null && !queryLocale.trim().isEmpty()
                ? LocaleResolver.resolve(queryLocale)
                : LocaleResolver.resolveAcceptLanguage(ctx.header("Accept-Language"));
        ctx.header("Content-Language", locale);
        return locale;
    }

    /**
     * Success envelope: success is true, data holds the payload or JSON null, and error is set to
     * null explicitly so clients see all three keys.
     */
    static void ok(Context ctx, Object data) {
        JSONObject envelope = new JSONObject();
        envelope.put("success", true);
        envelope.put("data", data == null ? JSONObject.NULL : data);
        envelope.put("error", JSONObject.NULL);
        ctx.contentType("application/json").result(envelope.toString());
    }

    /**
     * The error object repeats the message both as message and as the single messageArguments
     * entry, and derives messageKey by prefixing the code with "errors.", for example
     * errors.DEBUG_SESSION_NOT_FOUND.
     */
    static void fail(Context ctx, int status, String code, String message) {
        JSONObject error = new JSONObject();
        error.put("code", code);
        error.put("messageKey", "errors." + code);
        error.put("messageArguments", new JSONObject().put("message", message));
        error.put("message", message);
        error.put("details", new JSONObject());
        JSONObject envelope = new JSONObject();
        envelope.put("success", false);
        envelope.put("data", JSONObject.NULL);
        envelope.put("error", error);
        ctx.status(status).contentType("application/json").result(envelope.toString());
    }
}
