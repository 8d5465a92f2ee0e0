/*
 * Holds the VMware services that the concrete VMware data copy actions share. Spring injects them
 * into each subclass instance, and this class adds no behaviour to the base data copy.
 */
package com.company.product.hypervisors.vmware.job.run.action.jobObject.dataCopy;

import com.company.product.hypervisors.vmware.discovery.core.VmwareDiscoveryService;
import com.company.product.hypervisors.vmware.job.run.action.dataCopy.VmwareTransporterVmResolver;
import com.company.product.hypervisors.vmware.plugin.VmwarePluginDtoHelperService;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.AbstractDataCopy;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Base for the VMware data copy actions: the services they share.
 */
public abstract class AbstractDataCopyVmware extends AbstractDataCopy {

    /**
     * The fields are protected so that subclasses read them directly instead of looking them up.
     */
    @Autowired
    protected VmwareDiscoveryService vmwareDiscoveryService;
    @Autowired
    protected VmwarePluginDtoHelperService vmwarePluginDtoHelperService;
    @Autowired
    protected VmwareTransporterVmResolver vmwareTransporterVmResolver;
}
