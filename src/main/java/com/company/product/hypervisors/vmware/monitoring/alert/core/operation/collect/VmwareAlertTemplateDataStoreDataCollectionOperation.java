/*
 * Gathers datastore values by handing the shared host routine the datastore object type, the
 * datastore factory and DS_CAPACITY as an extra metric.
 */
package com.company.product.hypervisors.vmware.monitoring.alert.core.operation.collect;

import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.hypervisors.vmware.monitoring.alert.core.call.VmwareAlertTemplateDataCollectionRequest;
import com.company.product.hypervisors.vmware.monitoring.metric.core.VmwareMntConstants;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.monitoring.alert.core.operation.collect.dto.AlertTemplateCollectedDataDto;
import com.company.product.utils.CollectionUtils;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Collects, for a datastore alert template, the current values of the metrics its rules use on each watched
 * datastore, with its capacity, which the free space and provisioning rules measure against.
 */
@Component
public class VmwareAlertTemplateDataStoreDataCollectionOperation {

    @Autowired
    private VmwareAlertTemplateHostDataCollectionOperation hostDataCollectionOperation;

    public List<AlertTemplateCollectedDataDto> collect(VmwareAlertTemplateDataCollectionRequest request) {
        // DS_CAPACITY is added even when no rule names it, so every result carries the capacity.
        // Because a result must hold a value for every metric, a datastore whose capacity cannot
        // be read is left out.
        return hostDataCollectionOperation.collect(request, VmwareConstants.EXTERNAL_DS,
                CollectionUtils.arl(VmwareMntConstants.METRIC.DS_CAPACITY), VmwareUtils::createDs);
    }
}
