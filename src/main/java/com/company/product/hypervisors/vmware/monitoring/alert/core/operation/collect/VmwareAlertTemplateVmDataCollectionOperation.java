/*
 * Gathers virtual machine values by handing the shared host routine the machine object type and
 * the machine factory, with no extra metrics.
 */
package com.company.product.hypervisors.vmware.monitoring.alert.core.operation.collect;

import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.hypervisors.vmware.monitoring.alert.core.call.VmwareAlertTemplateDataCollectionRequest;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.monitoring.alert.core.operation.collect.dto.AlertTemplateCollectedDataDto;

import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Collects, for a machine alert template, the current values of the metrics its rules use on each watched machine.
 */
@Component
public class VmwareAlertTemplateVmDataCollectionOperation {

    @Autowired
    private VmwareAlertTemplateHostDataCollectionOperation hostDataCollectionOperation;

    public List<AlertTemplateCollectedDataDto> collect(VmwareAlertTemplateDataCollectionRequest request) {
        // With no extras, a machine is kept only when every metric that its template's rules ask
        // for has been read.
        return hostDataCollectionOperation.collect(request, VmwareConstants.EXTERNAL_VM, Collections.emptyList(), VmwareUtils::createVm);
    }
}
