/*
 * STAND-IN for the remote runtime that runs applications, an outside server that cannot be had on
 * this machine. It speaks the HTTP/JSON protocol that DirectHttpRuntimeTransport uses and runs the
 * application snapshot it is sent for real, with a small set of operation types:
 *
 *   GET  /health                   platform, operationTypes, attributes {bundleRoot, traceRoot}
 *   POST /runs                     {snapshot, variables, debug, templateId, operationPath,
 *                                  parameterOverrides, breakpoints, tracePolicy} -> {runId, status}
 *   GET  /runs/{id}?after=N        status, pausedAt, currentOperation, variables, events after N, error
 *   POST /runs/{id}/commands       {command: stop | continue | step | pause}
 *   GET  /runs/{id}/report         the run's outcome, output and trace with its artifact files
 *
 * Every call needs "Authorization: Bearer <token>" when a token is given. Start:
 *   java -cp "target/test-classes:target/lib/*" soltenix.stubs.StandInRuntime --port=5199 --token=T --data=DIR
 */
package soltenix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/** A small working runtime: runs log, setVariable, if, callTemplate and wait operations. */
public final class StandInRuntime implements AutoCloseable {
    static final List<String> OPERATION_TYPES = List.of("log", "setVariable", "if", "callTemplate", "wait");
    private static final Pattern EXPRESSION = Pattern.compile("\\$\\{([^}]*)}");
    private static final Pattern TOKEN = Pattern.compile(
            "\\s*(\\d+(?:\\.\\d+)?|'[^']*'|\"[^\"]*\"|[A-Za-z_][A-Za-z0-9_.]*|==|!=|<=|>=|[<>+\\-()])");

    private final HttpServer server;
    private final String token;
    private final Path bundleRoot;
    private final Path traceRoot;
    private final Map<String, Run> runs = new ConcurrentHashMap<>();

    public StandInRuntime(int port, String token, Path dataRoot) throws IOException {
        this.token = token == null ? "" : token;
        this.bundleRoot = Files.createDirectories(dataRoot.resolve("bundles")).toAbsolutePath();
        this.traceRoot = Files.createDirectories(dataRoot.resolve("traces")).toAbsolutePath();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        int port = 5199;
        String token = "";
        Path data = Path.of(System.getProperty("java.io.tmpdir"), "stand-in-runtime");
        for (String arg : args) {
            if (arg.startsWith("--port=")) port = Integer.parseInt(arg.substring(7));
            if (arg.startsWith("--token=")) token = arg.substring(8);
            if (arg.startsWith("--data=")) data = Path.of(arg.substring(7));
        }
        new StandInRuntime(port, token, data);
        System.out.println("Stand-in runtime listening at http://127.0.0.1:" + port + "/");
    }

    public int port() {
        return server.getAddress().getPort();
    }

    @Override
    public void close() {
        runs.values().forEach(run -> run.command("stop"));
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject answer;
        try {
            if (!token.isEmpty() && !("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                status = 401;
                answer = new JSONObject().put("error", "Missing or wrong bearer token");
            } else {
                answer = route(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                        exchange.getRequestURI().getQuery(),
                        new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                if (answer == null) {
                    status = 404;
                    answer = new JSONObject().put("error", "Not found: " + exchange.getRequestURI().getPath());
                }
            }
        } catch (RuntimeException e) {
            status = 400;
            answer = new JSONObject().put("error", String.valueOf(e.getMessage()));
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JSONObject route(String method, String path, String query, String body) {
        String[] parts = path.replaceAll("^/+|/+$", "").split("/");
        if ("GET".equals(method) && "health".equals(path.replaceAll("/", ""))) {
            return new JSONObject().put("platform", "stand-in").put("operationTypes", new JSONArray(OPERATION_TYPES))
                    .put("attributes", new JSONObject().put("bundleRoot", bundleRoot.toString())
                            .put("traceRoot", traceRoot.toString()));
        }
        if (!"runs".equals(parts[0])) return null;
        if (parts.length == 1 && "POST".equals(method)) {
            Run run = new Run(new JSONObject(body.isBlank() ? "{}" : body));
            runs.put(run.runId, run);
            Thread thread = new Thread(run::execute, "stand-in-run-" + run.runId);
            thread.setDaemon(true);
            thread.start();
            return new JSONObject().put("runId", run.runId).put("status", "running");
        }
        Run run = parts.length > 1 ? runs.get(parts[1]) : null;
        if (run == null) return null;
        if (parts.length == 2 && "GET".equals(method)) {
            int after = query != null && query.startsWith("after=") ? Integer.parseInt(query.substring(6)) : 0;
            return run.state(after);
        }
        if (parts.length == 3 && "commands".equals(parts[2]) && "POST".equals(method)) {
            return run.command(new JSONObject(body).optString("command", "")).state(Integer.MAX_VALUE);
        }
        if (parts.length == 3 && "report".equals(parts[2]) && "GET".equals(method)) {
            return run.report();
        }
        return null;
    }

    /** Thrown inside a run's thread when the run is stopped. */
    private static final class Stopped extends RuntimeException {
        Stopped() {
            super("Run was stopped");
        }
    }

    /** One run of a snapshot; its thread walks the operations, the HTTP threads read and command it. */
    private final class Run {
        final String runId = UUID.randomUUID().toString();
        final JSONObject request;
        final JSONObject templates;
        final JSONObject variables = new JSONObject();
        final List<JSONObject> events = new ArrayList<>();
        final List<String> output = new ArrayList<>();
        final List<String> breakpoints = new ArrayList<>();
        final String startedAt = Instant.now().toString();
        String status = "running";
        String pausedAt = "";
        Object currentOperation = JSONObject.NULL;
        String error = "";
        String finishedAt = "";
        boolean stopRequested;
        boolean pauseRequested;
        boolean stepping;
        boolean resumed;

        Run(JSONObject request) {
            this.request = request;
            JSONObject snapshot = request.optJSONObject("snapshot");
            this.templates = snapshot == null ? null : snapshot.optJSONObject("templateDocuments");
            if (templates == null) {
                throw new IllegalArgumentException("The run request has no snapshot.templateDocuments");
            }
            JSONArray requested = request.optJSONArray("breakpoints");
            for (int i = 0; requested != null && i < requested.length(); i++) {
                Object breakpoint = requested.get(i);
                // A plain operationPath breaks in every template; {templateId, operationPath} in one.
                breakpoints.add(breakpoint instanceof JSONObject object
                        ? (object.optString("templateId").isEmpty() ? "" : object.optString("templateId") + ":")
                                + object.optString("operationPath", "")
                        : String.valueOf(breakpoint));
            }
            try {
                Path bundle = Files.createDirectories(bundleRoot.resolve(runId));
                Files.writeString(bundle.resolve("snapshot.json"), snapshot.toString(2));
            } catch (IOException e) {
                throw new IllegalStateException("Cannot keep the snapshot: " + e.getMessage(), e);
            }
        }

        void execute() {
            try {
                JSONObject application = request.getJSONObject("snapshot").optJSONObject("application");
                String mainId = application == null ? "__main__" : application.optString("mainTemplateId", "__main__");
                String templateId = request.optString("templateId", "").isBlank() ? mainId : request.getString("templateId");
                JSONObject template = template(templateId);
                declare(template);
                JSONObject given = request.optJSONObject("variables");
                for (String name : given == null ? List.<String>of() : given.keySet()) {
                    variables.put(name, given.get(name));
                }
                event("run.started", templateId, "", "Run started");
                String from = request.optString("operationPath", "");
                if (from.isBlank()) {
                    runOperations(templateId, template.optJSONArray("operations"), 0);
                } else {
                    runSlice(templateId, template.optJSONArray("operations"), from);
                }
                end("completed", "");
            } catch (Stopped e) {
                end("stopped", "");
            } catch (RuntimeException e) {
                end("failed", String.valueOf(e.getMessage()));
            }
        }

        /** Run From Here: the operation at the path, with overrides, and the siblings after it. */
        private boolean runSlice(String templateId, JSONArray operations, String path) {
            for (int i = 0; operations != null && i < operations.length(); i++) {
                JSONObject operation = operations.getJSONObject(i);
                if (path.equals(operation.optString("operationPath"))) {
                    JSONObject overrides = request.optJSONObject("parameterOverrides");
                    JSONObject parameters = operation.optJSONObject("parameters");
                    for (String name : overrides == null || parameters == null ? List.<String>of() : overrides.keySet()) {
                        parameters.put(name, overrides.get(name));
                    }
                    runOperations(templateId, operations, i);
                    return true;
                }
                JSONObject parameters = operation.optJSONObject("parameters");
                if (parameters != null && (runSlice(templateId, parameters.optJSONArray("then"), path)
                        || runSlice(templateId, parameters.optJSONArray("else"), path))) {
                    return true;
                }
            }
            if (operations == templates.getJSONObject(templateId).optJSONArray("operations")) {
                throw new IllegalArgumentException("No operation at " + path + " in " + templateId);
            }
            return false;
        }

        private void runOperations(String templateId, JSONArray operations, int first) {
            for (int i = first; operations != null && i < operations.length(); i++) {
                runOperation(templateId, operations.getJSONObject(i));
            }
        }

        private void runOperation(String templateId, JSONObject operation) {
            String path = operation.optString("operationPath", "");
            checkpoint(templateId, operation, path);
            String type = operation.optString("type", "");
            JSONObject parameters = operation.optJSONObject("parameters");
            if (parameters == null) parameters = new JSONObject();
            if (!guardHolds(operation.optJSONObject("guard"))) {
                event("operation.skipped", templateId, path, type + " skipped by its guard");
                return;
            }
            switch (type) {
                case "log" -> {
                    String message = String.valueOf(evaluate(parameters.optString("message", "")));
                    synchronized (this) {
                        output.add(message);
                    }
                    event("operation.completed", templateId, path, message);
                }
                case "setVariable" -> {
                    Object value = evaluate(parameters.opt("value"));
                    synchronized (this) {
                        variables.put(parameters.getString("name"), value == null ? JSONObject.NULL : value);
                    }
                    event("operation.completed", templateId, path, parameters.getString("name") + " = " + value);
                }
                case "if" -> {
                    boolean holds = truthy(evaluate(parameters.optString("condition", "")));
                    event("operation.completed", templateId, path, "condition is " + holds);
                    runOperations(templateId, parameters.optJSONArray(holds ? "then" : "else"), 0);
                }
                case "callTemplate" -> {
                    String called = parameters.getString("templateId");
                    JSONObject template = template(called);
                    declare(template);
                    event("operation.completed", templateId, path, "calls " + called);
                    runOperations(called, template.optJSONArray("operations"), 0);
                }
                case "wait" -> {
                    long until = System.currentTimeMillis() + toNumber(evaluate(parameters.opt("milliseconds"))).longValue();
                    synchronized (this) {
                        while (!stopRequested && System.currentTimeMillis() < until) {
                            waitQuietly(Math.max(1, until - System.currentTimeMillis()));
                        }
                        if (stopRequested) throw new Stopped();
                    }
                    event("operation.completed", templateId, path, "waited");
                }
                default -> throw new IllegalArgumentException("Unsupported operation type: " + type + " at " + path);
            }
        }

        private boolean guardHolds(JSONObject guard) {
            if (guard == null) return true;
            JSONObject parameters = guard.optJSONObject("parameters");
            if (parameters == null) parameters = new JSONObject();
            return switch (guard.optString("type", "")) {
                case "expression" -> truthy(evaluate(parameters.optString("expression", "")));
                case "variableDefined" -> variable(parameters.optString("name", "")) != null;
                default -> throw new IllegalArgumentException("Unsupported guard type: " + guard.optString("type"));
            };
        }

        /** Before each operation: stops, or pauses at a breakpoint, after a step or on request. */
        private synchronized void checkpoint(String templateId, JSONObject operation, String path) {
            if (stopRequested) throw new Stopped();
            boolean debug = request.optBoolean("debug", false);
            if (!debug || !(stepping || pauseRequested || breakpoints.contains(path)
                    || breakpoints.contains(templateId + ":" + path))) {
                currentOperation = copyWithoutChildren(operation);
                return;
            }
            status = "paused";
            pausedAt = path;
            currentOperation = copyWithoutChildren(operation);
            pauseRequested = false;
            resumed = false;
            eventLocked("run.paused", templateId, path, "Paused at " + path);
            while (!resumed && !stopRequested) {
                waitQuietly(0);
            }
            if (stopRequested) throw new Stopped();
            status = "running";
            pausedAt = "";
        }

        synchronized Run command(String command) {
            switch (command) {
                case "stop" -> stopRequested = true;
                case "continue" -> {
                    stepping = false;
                    resumed = true;
                }
                case "step" -> {
                    stepping = true;
                    resumed = true;
                }
                case "pause" -> pauseRequested = true;
                default -> throw new IllegalArgumentException("Unknown command: " + command);
            }
            notifyAll();
            return this;
        }

        synchronized JSONObject state(int after) {
            JSONArray newer = new JSONArray();
            for (JSONObject event : events) {
                if (event.getInt("sequence") > after) newer.put(event);
            }
            return new JSONObject().put("runId", runId).put("status", status).put("pausedAt", pausedAt)
                    .put("currentOperation", currentOperation).put("variables", new JSONObject(variables.toString()))
                    .put("events", newer).put("error", error);
        }

        synchronized JSONObject report() {
            String log = String.join("\n", output) + "\n";
            JSONArray steps = new JSONArray();
            for (JSONObject event : events) {
                steps.put(new JSONObject().put("sequence", event.get("sequence")).put("type", event.get("type"))
                        .put("templateId", event.get("templateId")).put("operationPath", event.get("operationPath")));
            }
            JSONObject artifact = new JSONObject().put("fileName", "output.log").put("contentType", "text/plain")
                    .put("contentBase64", Base64.getEncoder().encodeToString(log.getBytes(StandardCharsets.UTF_8)));
            return new JSONObject().put("runId", runId).put("status", status).put("startedAt", startedAt)
                    .put("finishedAt", finishedAt).put("error", error).put("stepCount", steps.length())
                    .put("variables", new JSONObject(variables.toString())).put("output", new JSONArray(output))
                    .put("trace", new JSONObject().put("tracePolicy", request.optString("tracePolicy", ""))
                            .put("steps", steps).put("artifacts", new JSONArray().put(artifact)));
        }

        private void end(String finalStatus, String message) {
            synchronized (this) {
                error = message;
                eventLocked("run." + finalStatus, "", "", message.isEmpty() ? "Run " + finalStatus : message);
            }
            try {
                Path folder = Files.createDirectories(traceRoot.resolve(runId));
                Files.writeString(folder.resolve("output.log"), String.join("\n", output) + "\n");
            } catch (IOException e) {
                synchronized (this) {
                    error = error.isEmpty() ? "Cannot write the trace: " + e.getMessage() : error;
                }
            }
            synchronized (this) {
                finishedAt = Instant.now().toString();
                pausedAt = "";
                status = finalStatus;
            }
        }

        private synchronized void event(String type, String templateId, String path, String message) {
            eventLocked(type, templateId, path, message);
        }

        private void eventLocked(String type, String templateId, String path, String message) {
            events.add(new JSONObject().put("sequence", events.size() + 1).put("type", type)
                    .put("templateId", templateId).put("operationPath", path).put("message", message)
                    .put("time", Instant.now().toString()));
        }

        private JSONObject template(String templateId) {
            JSONObject template = templates.optJSONObject(templateId);
            if (template == null) throw new IllegalArgumentException("Template not found: " + templateId);
            return template;
        }

        /** A template's declared variables take their values unless the run already has one. */
        private synchronized void declare(JSONObject template) {
            JSONArray declared = template.optJSONArray("variables");
            for (int i = 0; declared != null && i < declared.length(); i++) {
                JSONObject variable = declared.optJSONObject(i);
                if (variable != null && !variables.has(variable.optString("name"))) {
                    variables.put(variable.optString("name"), variable.opt("value") == null ? JSONObject.NULL : variable.get("value"));
                }
            }
        }

        private void waitQuietly(long millis) {
            try {
                wait(millis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                stopRequested = true;
            }
        }

        /** A string that is one ${...} keeps the expression's type; others get each ${...} replaced. */
        private Object evaluate(Object value) {
            if (!(value instanceof String text)) return value == JSONObject.NULL ? null : value;
            Matcher whole = EXPRESSION.matcher(text.trim());
            if (whole.matches()) return new Expression(whole.group(1)).parse();
            Matcher matcher = EXPRESSION.matcher(text);
            StringBuilder result = new StringBuilder();
            while (matcher.find()) {
                matcher.appendReplacement(result, Matcher.quoteReplacement(
                        String.valueOf(new Expression(matcher.group(1)).parse())));
            }
            return matcher.appendTail(result).toString();
        }

        private synchronized Object variable(String name) {
            Object value = variables.opt(name);
            return value == JSONObject.NULL ? null : value;
        }

        /**
         * Expressions: literals (numbers, 'text', true, false, null, nil), variables, ( ), + -,
         * == != < > <= >=, and, or, not, and len(x), size(x), empty(x).
         */
        private final class Expression {
            private final List<String> tokens = new ArrayList<>();
            private int position;
            /** Above zero while the right side of a decided and/or is read without being evaluated. */
            private int skipping;

            Expression(String text) {
                Matcher matcher = TOKEN.matcher(text);
                int end = 0;
                while (matcher.find() && matcher.start() == end) {
                    tokens.add(matcher.group(1));
                    end = matcher.end();
                }
                if (!text.substring(end).isBlank()) {
                    throw new IllegalArgumentException("Cannot read expression: " + text);
                }
            }

            Object parse() {
                Object value = or();
                if (position < tokens.size()) throw new IllegalArgumentException("Unexpected " + tokens.get(position));
                return value;
            }

            private boolean accept(String token) {
                if (position < tokens.size() && tokens.get(position).equals(token)) {
                    position++;
                    return true;
                }
                return false;
            }

            private Object or() {
                Object value = and();
                while (accept("or")) {
                    boolean decided = truthy(value);
                    skipping += decided ? 1 : 0;
                    boolean right = truthy(and());
                    skipping -= decided ? 1 : 0;
                    value = decided || right;
                }
                return value;
            }

            private Object and() {
                Object value = not();
                while (accept("and")) {
                    boolean decided = !truthy(value);
                    skipping += decided ? 1 : 0;
                    boolean right = truthy(not());
                    skipping -= decided ? 1 : 0;
                    value = !decided && right;
                }
                return value;
            }

            private Object not() {
                return accept("not") ? !truthy(not()) : comparison();
            }

            private Object comparison() {
                Object left = sum();
                for (String operator : List.of("==", "!=", "<=", ">=", "<", ">")) {
                    if (accept(operator)) {
                        Object right = sum();
                        if (skipping > 0) return false;
                        if (operator.equals("==") || operator.equals("!=")) {
                            return operator.equals("==") == same(left, right);
                        }
                        int order = Double.compare(toNumber(left).doubleValue(), toNumber(right).doubleValue());
                        return switch (operator) {
                            case "<" -> order < 0;
                            case ">" -> order > 0;
                            case "<=" -> order <= 0;
                            default -> order >= 0;
                        };
                    }
                }
                return left;
            }

            private Object sum() {
                Object value = unary();
                while (true) {
                    if (accept("+")) {
                        Object right = unary();
                        value = skipping > 0 ? null : value instanceof String || right instanceof String
                                ? String.valueOf(value) + right : number(toNumber(value).doubleValue() + toNumber(right).doubleValue());
                    } else if (accept("-")) {
                        Object right = unary();
                        value = skipping > 0 ? null : number(toNumber(value).doubleValue() - toNumber(right).doubleValue());
                    } else {
                        return value;
                    }
                }
            }

            private Object unary() {
                if (!accept("-")) return primary();
                Object value = unary();
                return skipping > 0 ? null : number(-toNumber(value).doubleValue());
            }

            private Object primary() {
                if (position >= tokens.size()) throw new IllegalArgumentException("Expression ends too early");
                String token = tokens.get(position++);
                if (token.equals("(")) {
                    Object value = or();
                    if (!accept(")")) throw new IllegalArgumentException("Missing )");
                    return value;
                }
                if (Character.isDigit(token.charAt(0))) return number(Double.parseDouble(token));
                if (token.startsWith("'") || token.startsWith("\"")) return token.substring(1, token.length() - 1);
                switch (token) {
                    case "true": return true;
                    case "false": return false;
                    case "null", "nil": return null;
                    case "len", "size", "empty": {
                        if (!accept("(")) throw new IllegalArgumentException(token + " needs (");
                        Object argument = or();
                        if (!accept(")")) throw new IllegalArgumentException("Missing )");
                        int length = argument == null ? 0 : argument instanceof JSONArray array ? array.length()
                                : argument instanceof JSONObject object ? object.length() : String.valueOf(argument).length();
                        return token.equals("empty") ? (Object) (length == 0) : (Object) length;
                    }
                    default: {
                        if (!variables.has(token) && skipping == 0) throw new IllegalArgumentException("Unknown variable: " + token);
                        return variable(token);
                    }
                }
            }
        }
    }

    private static boolean same(Object left, Object right) {
        if (left == null || right == null) return left == right;
        if (left instanceof Number || right instanceof Number) {
            try {
                return toNumber(left).doubleValue() == toNumber(right).doubleValue();
            } catch (IllegalArgumentException e) {
                return false;
            }
        }
        return String.valueOf(left).equals(String.valueOf(right));
    }

    private static boolean truthy(Object value) {
        if (value == null) return false;
        if (value instanceof Boolean flag) return flag;
        if (value instanceof Number number) return number.doubleValue() != 0;
        return !String.valueOf(value).isEmpty() && !"false".equals(value);
    }

    private static Number toNumber(Object value) {
        if (value instanceof Number number) return number;
        try {
            return Double.parseDouble(String.valueOf(value).trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Not a number: " + value);
        }
    }

    private static Number number(double value) {
        return value == Math.rint(value) && Math.abs(value) < 1e15 ? (Number) (long) value : (Number) value;
    }

    private static JSONObject copyWithoutChildren(JSONObject operation) {
        JSONObject copy = new JSONObject(operation.toString());
        copy.remove("children");
        return copy;
    }
}
