/* Stand-in for the WS-Management (WinRM/WMI) client library for Hyper-V (not served by Maven Central): only the members this project calls. */
package intel.management.wsman.core.exception;

/**
 * The host answered, but holds no object of that id.
 */
public class ObjectNotFoundException extends HypervException {

    public ObjectNotFoundException(String message) {
        super(message);
    }
}
