/* Stand-in for the WS-Management (WinRM/WMI) client library for Hyper-V (not served by Maven Central): only the members this project calls. */
package intel.management.wsman.core.model.types;

/**
 * The identity of a Hyper-V object: its name (a GUID) and its WMI InstanceID, "Microsoft:" followed by the name.
 */
public class InstanceId {

    private static final String PREFIX = "Microsoft:";

    private final String name;

    private InstanceId(String name) {
        this.name = name;
    }

    public static InstanceId fromName(String name) {
        return new InstanceId(name);
    }

    public static InstanceId fromInstanceId(String instanceId) {
        return new InstanceId(instanceId != null && instanceId.startsWith(PREFIX) ? instanceId.substring(PREFIX.length()) : instanceId);
    }

    public String getName() {
        return name;
    }

    public String getInstanceId() {
        return PREFIX + name;
    }

    @Override
    public String toString() {
        return getInstanceId();
    }
}
