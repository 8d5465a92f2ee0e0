/*
 * Collects one file from every accessible transporter host into the temp folder and returns them
 * in name order. Subclasses say how one host's file is fetched by implementing collect. run drives
 * the loop, sequentially or in parallel as the request asks. Results go into an array slot per
 * host, so order holds even in parallel, and progress is reported as hosts finish.
 */
package com.company.product.services.transporter.core.operation;

import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.transporter.core.TransporterServiceException;
import com.company.product.services.transporter.core.call.CollectTransporterFilesRequest;
import com.company.product.services.transporter.core.call.CollectTransporterFilesResponse;
import com.company.product.services.transporter.discovery.TransporterDiscoveryService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.storage.core.StorageFolderService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.IntStream;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Collects one file from every accessible transporter into the temp folder. A transporter that
 * fails is reported with no file, so one bad transporter does not spoil the collection.
 */
public abstract class AbstractCollectTransporterFilesOperation extends AbstractTransporterOperation {

    @Autowired
    protected TransporterDiscoveryService transporterDiscoveryService;

    @Autowired
    private StorageFolderService storageFolderService;

    protected abstract File collect(TransporterHost th, File targetDir, CollectTransporterFilesRequest request) throws Exception;

    public CollectTransporterFilesResponse run(CollectTransporterFilesRequest request) throws TransporterServiceException {
        try {
            // Copied into a new list so removeIf only changes this copy, never the resolver's
            // result.
            List<TransporterHost> transporters = new ArrayList<>(gr.getAllSortedByName(TransporterHost.class));
            transporters.removeIf(th -> !th.isAccessible());
            File targetDir = storageFolderService.getTempFolder();
            ProgressListener pl = request.getProgressListener();
            // Each task writes only its own index, so parallel tasks never touch the same element
            // and the result keeps the name order.
            CollectTransporterFilesResponse.CollectedFileHolder[] holders = new CollectTransporterFilesResponse.CollectedFileHolder[transporters.size()];
            // Atomic because parallel tasks count finished hosts at the same time.
            AtomicInteger done = new AtomicInteger();
            IntStream indexes = IntStream.range(0, transporters.size());
            (request.isRunParallelCollection() ? indexes.parallel() : indexes).forEach(i -> {
                TransporterHost th = transporters.get(i);
                File file = null;
                // Once the listener is stopped, remaining hosts are skipped but still get a holder
                // with a null file, so every host appears in the response.
                if (pl == null || !pl.isStopped()) {
                    try {
                        file = collect(th, targetDir, request);
                    } catch (Throwable t) {
                        // The error is logged and the file stays null, so the other hosts are
                        // still collected.
                        alerter.error(t);
                    }
                }
                holders[i] = new CollectTransporterFilesResponse.CollectedFileHolder(th.getId(), th.getName(), file);
                if (pl != null) {
                    // Integer percent of hosts done: 1 of 3 gives 33, 3 of 4 gives 75. With no
                    // hosts the loop never runs, so the division is never reached.
                    pl.report(done.incrementAndGet() * 100 / transporters.size());
                }
            });
            return new CollectTransporterFilesResponse(holders);
        } catch (Throwable t) {
            // Failures outside the per-host loop, such as loading hosts or the temp folder, end
            // the whole collection.
            throw new TransporterServiceException(t);
        }
    }
}
