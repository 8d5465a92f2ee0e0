/* Stand-in for the WS-Management (WinRM/WMI) client library for Hyper-V (not served by Maven Central): only the members this project calls. */
package intel.management.wsman.core.util;

import intel.management.wsman.core.system.WsmanConnection;

/**
 * The connection that deserialised objects use for their follow-up queries.
 */
public class DeserializeContext {

    private final WsmanConnection connection;

    private DeserializeContext(WsmanConnection connection) {
        this.connection = connection;
    }

    public static DeserializeContext create(WsmanConnection connection) {
        return new DeserializeContext(connection);
    }

    public WsmanConnection getConnection() {
        return connection;
    }
}
