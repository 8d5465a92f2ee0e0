/*
 * Supplies the per-transporter step of AbstractCollectTransporterFilesOperation: for one host it
 * collects repository metadata under targetDir through the discovery service and returns the
 * resulting file.
 */
package com.company.product.services.transporter.core.operation;

import com.company.product.services.transporter.core.call.CollectTransporterFilesRequest;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.io.File;

import org.springframework.stereotype.Component;

/**
 * The metadata of the repositories every accessible transporter serves.
 */
@Component
public class CollectTransporterRepositoryMetadataOperation extends AbstractCollectTransporterFilesOperation {

    /**
     * Unlike log collection, no time range is passed, only the host, the target folder and the
     * progress listener.
     */
    @Override
    protected File collect(TransporterHost th, File targetDir, CollectTransporterFilesRequest request) throws Exception {
        return transporterDiscoveryService.collectTransporterRepositoryMetadata(th, targetDir, request.getProgressListener());
    }
}
