/*
 * Starts runs of application snapshots on runtime targets and follows each one on its own daemon
 * thread until it ends. Sessions stay readable by id after they end.
 */
package soltenix.workbench.service;

import soltenix.workbench.transport.RuntimeTransport;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/** Plain runs on runtime targets. */
final class WorkbenchExecutionManager {
    /**
     * Each follower sleeps this long between polls of its session.
     */
    private static final long POLL_INTERVAL_MILLIS = 150L;

    private final RuntimeTransport transport;
    private final WorkbenchRunSink sink;
    /**
     * Sessions are never removed from this map, so ended runs stay readable by id.
     */
    private final Map<String, WorkbenchExecutionSession> sessions = new ConcurrentHashMap<>();
    private final ExecutorService followers = followerThreads("workbench-run-follower");

    WorkbenchExecutionManager(RuntimeTransport transport, WorkbenchRunSink sink) {
        this.transport = transport;
        this.sink = sink;
    }

    WorkbenchExecutionSession start(JSONObject snapshot, String targetId, JSONObject variables) {
        // The shorter overloads pass null metadata and an empty trace policy.
        return start(snapshot, targetId, variables, null, "");
    }

    WorkbenchExecutionSession start(JSONObject snapshot, String targetId, JSONObject variables,
            JSONObject runMetadata) {
        return start(snapshot, targetId, variables, runMetadata, "");
    }

    WorkbenchExecutionSession start(JSONObject snapshot, String targetId, JSONObject variables,
            JSONObject runMetadata, String tracePolicy) {
        JSONObject request = new JSONObject()
                .put("variables", variables == null ? new JSONObject() : variables)
                .put("tracePolicy", tracePolicy == null ? "" : tracePolicy);
        // The session constructor starts the run on the runtime. If startRun throws, nothing is
        // registered and no follower is submitted.
        WorkbenchExecutionSession session = new WorkbenchExecutionSession("execution", transport, sink,
                targetId, snapshot, runMetadata, request);
        sessions.put(session.getSessionId(), session);
        // The follower is submitted only after the session is registered, so get finds the session
        // while it is being followed.
        follow(followers, session);
        return session;
    }

    WorkbenchExecutionSession get(String sessionId) {
        return sessionId == null ? null : sessions.get(sessionId);
    }

    JSONObject stop(String sessionId) {
        WorkbenchExecutionSession session = get(sessionId);
        // An unknown or null id returns null.
        if (session == null) {
            return null;
        }
        if (!session.isTerminal()) {
            // The stop command is sent only to a running session. The command method polls once
            // after sending, so the returned summary can already show the new status.
            session.command(new JSONObject().put("command", "stop"));
        }
        return session.summaryJson();
    }

    JSONObject health(String targetId) {
        return transport.health(targetId);
    }

    void shutdown() {
        // shutdownNow interrupts the followers, whose loops then return. It sends no stop command,
        // so runs keep going on their runtimes.
        followers.shutdownNow();
    }

    /** Daemon threads, so followers never keep the process alive. */
    static ExecutorService followerThreads(String name) {
        // A cached pool gives each followed session its own thread, and idle threads are reused.
        return Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, name);
            thread.setDaemon(true);
            return thread;
        });
    }

    /** Polls the session until it ends or the executor shuts down. */
    static void follow(ExecutorService followers, WorkbenchExecutionSession session) {
        followers.submit(() -> {
            // The loop ends once the session is terminal, which poll also sets after 20 poll
            // failures in a row, or once the thread is interrupted.
            while (!session.isTerminal() && !Thread.currentThread().isInterrupted()) {
                session.poll();
                try {
                    Thread.sleep(POLL_INTERVAL_MILLIS);
                } catch (InterruptedException e) {
                    // An interrupt during the sleep ends the follower, and the session is not
                    // polled again by this thread.
                    return;
                }
            }
        });
    }
}
