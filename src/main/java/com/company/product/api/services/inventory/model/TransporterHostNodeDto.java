/*
 * Extends the node with a transporter host's data: a map of capability names to flags, proxy and
 * local flags, a type string, host and cluster vids, the hypervisor types it supports, and two
 * hypervisor-specific deployment detail objects.
 */
package com.company.product.api.services.inventory.model;

import java.util.List;
import com.company.product.api.constants.ApiConstants;
import java.util.Map;
import com.company.product.api.hypervisors.aws.inventory.model.AwsDeploymentInfoDto;

import com.company.product.api.hypervisors.nutanix.inventory.model.NutanixDeploymentInfoDto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class TransporterHostNodeDto extends InventoryNodeImpl {
    private Map<String,Boolean> capabilities;
    /**
     * Boxed Booleans, so null is distinct from false; Lombok names their getters
     * getIsProxyTransporter and getIsLocal.
     */
    private Boolean isProxyTransporter;
    private String typeTransporter;
    private String hostVid;
    private Boolean isLocal;
    private List<ApiConstants.HvType> supportedHvTypes;
    private String clusterVid;
    private AwsDeploymentInfoDto awsDeploymentInfo;
    private NutanixDeploymentInfoDto nutanixDeploymentInfo;
}
