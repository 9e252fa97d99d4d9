/*
 * Creates a new CloudServerConfig on each call, exposed only as Titled.
 */
package app.resources;

import app.ui.Titled;

public class ServerConfigFactory {
    public Titled createServerConfig() {
        return new CloudServerConfig();
    }
}
