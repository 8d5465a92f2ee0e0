/*
 * Extends the inventory node with one network interface: ids for the interface, availability zone,
 * subnet, VPC and security groups, a primary IP, an identifier and a network vid.
 */
package com.company.product.api.services.inventory.model;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class SavepointNicNode extends InventoryNodeImpl {
    private String networkInterfaceId;
    private String availabilityZoneId;
    private String securityGroupIds;
    private String subnetId;
    private String vpcId;
    private String primaryIp;
    private String nicIdentifier;
    /**
     * A primitive boolean, so it is false until set; Lombok names its accessors isCanBeProcessed
     * and setCanBeProcessed.
     */
    private boolean canBeProcessed;
    private String networkVid;
}
