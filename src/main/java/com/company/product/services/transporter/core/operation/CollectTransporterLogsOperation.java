/*
 * Supplies the per-transporter step of AbstractCollectTransporterFilesOperation: for one host it
 * writes that host's logs under targetDir through the discovery service and returns the file it
 * produced.
 */
package com.company.product.services.transporter.core.operation;

import com.company.product.services.transporter.core.call.CollectTransporterFilesRequest;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.io.File;

import org.springframework.stereotype.Component;

/**
 * The logs of every accessible transporter, within the request's time range when it has one.
 */
@Component
public class CollectTransporterLogsOperation extends AbstractCollectTransporterFilesOperation {

    /**
     * The start and end times are passed as unix times straight from the request. Progress goes to
     * the request's listener.
     */
    @Override
    protected File collect(TransporterHost th, File targetDir, CollectTransporterFilesRequest request) throws Exception {
        return transporterDiscoveryService.collectTransporterLogs(th, targetDir, request.getProgressListener(),
                request.getStartDateUnixTime(), request.getEndDateUnixTime());
    }
}
