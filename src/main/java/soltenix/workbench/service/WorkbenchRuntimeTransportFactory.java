/*
 * WorkbenchServer passes WorkbenchRuntimeTargets::transportTarget as the resolver, and
 * DirectHttpRuntimeTransport::new matches this factory shape.
 */
package soltenix.workbench.service;

import soltenix.workbench.transport.RuntimeTransport;

import java.util.function.Function;

import org.json.JSONObject;

/**
 * Creates a {@link RuntimeTransport} that looks up runtime-target descriptors
 * through the given resolver.
 */
@FunctionalInterface
public interface WorkbenchRuntimeTransportFactory {
    RuntimeTransport create(Function<String, JSONObject> runtimeTargetResolver);
}
