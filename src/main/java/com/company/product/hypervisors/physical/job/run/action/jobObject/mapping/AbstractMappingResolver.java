/*
 * Base for the physical job's mapping resolvers: it takes disk and NIC source identifiers directly
 * from the virtual disk and NIC, and gives subclasses a Spring-injected generic resolver for
 * inventory lookups.
 */
package com.company.product.hypervisors.physical.job.run.action.jobObject.mapping;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.hypervisor.interfaces.VmVirtualDisk;
import com.company.product.services.hypervisor.interfaces.VmVirtualNic;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.MappingResolver;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractMappingResolver implements MappingResolver {

    /**
     * Injected by Spring after construction, so it is still unset inside constructors.
     */
    @Autowired
    protected GenericResolver gr;

    @Override
    public String resolveDiskSourceIdentifier(VmVirtualDisk virtualDisk) {
        return virtualDisk.getDiskIdentifier();
    }

    @Override
    public String resolveNicSourceIdentifier(VmVirtualNic virtualNic) {
        return virtualNic.getNicIdentifier();
    }

}
