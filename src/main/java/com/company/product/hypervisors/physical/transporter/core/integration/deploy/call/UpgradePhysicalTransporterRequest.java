/*
 * Holds the parameters of one upgrade, as chained Lombok accessors. It carries the same fields as
 * the deploy request, including the progress listener that reports how the upgrade goes.
 */
package com.company.product.hypervisors.physical.transporter.core.integration.deploy.call;

import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.deploy.core.dto.EntranceCredentials;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Upgrades the transporter installed on a physical machine.
 */
@Getter
@Setter
@Accessors(chain = true)
public class UpgradePhysicalTransporterRequest {

    private TransporterHost transporterHost;
    private ProgressListener progressListener;
    private Integer sshPort;
    private EntranceCredentials entranceCredentials;
    private TransporterHost proxyTransporterHost;
}
