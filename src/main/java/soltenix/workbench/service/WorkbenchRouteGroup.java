/*
 * Contract for a group of routes that binds its handlers onto a Javalin app.
 */
package soltenix.workbench.service;

import io.javalin.Javalin;

/**
 * Small route-registration unit.
 */
interface WorkbenchRouteGroup {
    void register(Javalin app);
}
