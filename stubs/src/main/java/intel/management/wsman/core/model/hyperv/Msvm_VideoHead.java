/* Stand-in for the WS-Management (WinRM/WMI) client library for Hyper-V (not served by Maven Central): only the members this project calls. */
package intel.management.wsman.core.model.hyperv;

import intel.management.wsman.core.model.WmiObject;

public class Msvm_VideoHead extends WmiObject {

    private Long CurrentHorizontalResolution;
    private Long CurrentVerticalResolution;

    public Long getCurrentHorizontalResolution() {
        return CurrentHorizontalResolution;
    }

    public Long getCurrentVerticalResolution() {
        return CurrentVerticalResolution;
    }
}
