/* Stand-in for the WS-Management (WinRM/WMI) client library for Hyper-V (not served by Maven Central): only the members this project calls. */
package intel.management.wsman.core.model.hyperv;

import intel.management.wsman.constants.HypervJavaConstants.HYPERV_VERSION;

/**
 * The Hyper-V release of a host, taken from the version of its operating system.
 */
public class HypervVersion {

    private final HYPERV_VERSION version;
    private final String versionString;

    public HypervVersion(HYPERV_VERSION version, String versionString) {
        this.version = version;
        this.versionString = versionString;
    }

    public HYPERV_VERSION getVersion() {
        return version;
    }

    public String getVersionString() {
        return versionString;
    }

    @Override
    public String toString() {
        return version + " (" + versionString + ")";
    }
}
