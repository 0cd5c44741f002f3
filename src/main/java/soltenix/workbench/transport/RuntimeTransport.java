/*
 * Client side of a remote runtime. A runtime answers health, starts runs of an application
 * snapshot, reports a run's state and events, takes commands (stop, and the debug commands) and
 * hands out a finished run's report with its trace.
 */
package soltenix.workbench.transport;

import org.json.JSONObject;

/** Talks to the runtime that a target id names. */
public interface RuntimeTransport extends AutoCloseable {

    /** {success, errorMessage, runtime{platform, operationTypes, attributes}}; never throws. */
    JSONObject health(String targetId);

    /** Starts a run and answers {runId, status}. */
    JSONObject startRun(String targetId, JSONObject request);

    /** The run's status, pausedAt, variables and the events after the given sequence. */
    JSONObject runState(String targetId, String runId, int afterSequence);

    /** Sends {command: stop|continue|step|pause} and answers the run's state. */
    JSONObject command(String targetId, String runId, JSONObject command);

    /** The run's report, with its trace and the trace's artifact files. */
    JSONObject report(String targetId, String runId);

    @Override
    void close();
}
