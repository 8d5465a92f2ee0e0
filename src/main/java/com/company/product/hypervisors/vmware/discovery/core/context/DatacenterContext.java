/*
 * Hands out its map itself, not a copy, so callers fill and read it directly.
 */
package com.company.product.hypervisors.vmware.discovery.core.context;

import com.vmware.vim25.mo.VirtualMachine;

import java.util.HashMap;
import java.util.Map;

public class DatacenterContext {
    protected Map<String, VirtualMachine> resourcePoolVms = new HashMap<>(20); // key - mor resource pool

    public Map<String, VirtualMachine> getResourcePoolVms() {
        return resourcePoolVms;
    }
}
