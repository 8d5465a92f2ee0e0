/*
 * Gathers the detail of one node: arrays of disk and NIC nodes, plus machine sizing, hardware
 * identity and cloud network and placement fields. No field is derived from another, so each is
 * set and read on its own.
 */
package com.company.product.api.services.inventory.model;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class SavepointExtendedNodeInfo {
    private SavepointDiskNode[] disks;
    /**
     * A primitive long, so it reads 0 when never set, while memorySize and version are boxed and
     * read null.
     */
    private long size;
    private SavepointNicNode[] nics;
    private Integer cpu;
    private Long memorySize;
    private Long version;
    private String hwUuid;
    private String generation;
    private String virtualizationType;
    private String instanceType;
    private String vpcId;
    private String vpcCidrBlock;
    private String subnetId;
    private String subnetCidrBlock;
    private String availabilityZoneId;
    private String securityGroupIds;
    private boolean hasRootDisk;
}
