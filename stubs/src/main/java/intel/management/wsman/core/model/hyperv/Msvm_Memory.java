/* Stand-in for the WS-Management (WinRM/WMI) client library for Hyper-V (not served by Maven Central): only the members this project calls. */
package intel.management.wsman.core.model.hyperv;

import intel.management.wsman.core.model.WmiObject;

import java.math.BigInteger;

public class Msvm_Memory extends WmiObject {

    private BigInteger NumberOfBlocks;
    private BigInteger BlockSize;

    public BigInteger getNumberOfBlocks() {
        return NumberOfBlocks;
    }

    public BigInteger getBlockSize() {
        return BlockSize;
    }
}
