/*
 * Holds the settings of one AHV VM recovery as a mutable bean. Lombok generates a getter and a
 * chained setter for every field, so a caller can build the job with setter calls in any order.
 * The bean checks nothing, so a field never set reads as null or false.
 */
package com.company.product.api.plugin.plugins.nutanix.job.recovery.vm;

import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.StatefulJob;
import com.company.product.api.plugin.plugins.nutanix.common.NutanixHypervisorHostInfo;

import org.joda.time.DateTime;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Recovers an AHV VM from one of its savepoints.
 */
@Getter
@Setter
@Accessors(chain = true)
public class VmRecoveryJobImpl implements StatefulJob {

    private String uuid;
    private String name;
    private DateTime jobStartDate;
    private String formattedJobStartDate;
    private NutanixHypervisorHostInfo sourceHostInfo;
    private JobObjectInfo sourceVm;
    private String sourceSavepointIdentifier;
    private String lastSavepointUuid;
    private String targetVmName;
    private VmRecoveryMappingInfo mappingInfo;
    /**
     * These are primitives that default to false, so a job built without these setters leaves both
     * options off.
     */
    private boolean powerVmOn;
    private boolean generateMac;
    private byte[] customState;
}
