/* Stand-in for the WS-Management (WinRM/WMI) client library for Hyper-V (not served by Maven Central): only the members this project calls. */
package intel.management.wsman.core.exception;

public class HypervException extends Exception {

    public HypervException(String message) {
        super(message);
    }

    public HypervException(Throwable cause) {
        super(cause);
    }
}
