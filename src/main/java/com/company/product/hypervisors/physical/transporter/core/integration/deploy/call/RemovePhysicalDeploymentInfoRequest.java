/*
 * Holds the parameters for uninstalling, as chained Lombok accessors. Unlike deploy and upgrade,
 * it addresses the machine by host string and carries no progress listener.
 */
package com.company.product.hypervisors.physical.transporter.core.integration.deploy.call;

import com.company.product.services.deploy.core.dto.EntranceCredentials;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Uninstalls the transporter from a physical machine.
 */
@Getter
@Setter
@Accessors(chain = true)
public class RemovePhysicalDeploymentInfoRequest {

    private String host;
    private Integer sshPort;
    private EntranceCredentials entranceCredentials;
    private TransporterHost proxyTransporterHost;
}
