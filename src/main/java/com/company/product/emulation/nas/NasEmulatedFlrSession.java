/*
 * Answers NAS file-level recovery session calls with fixed data. open returns two empty folders,
 * list returns no files, and search returns one folder. download writes generated text to the
 * caller's stream, and recover only reports progress. download and recover are the only methods
 * that check the request's stop flag. The metadata service is read only in download, to write the
 * product name and version.
 */
package com.company.product.emulation.nas;

import com.company.product.api.plugin.factory.services.metadata.ProductMetadataService;
import com.company.product.api.plugin.features.flr.call.FlrListResult;
import com.company.product.api.plugin.features.flr.call.FlrOpenRequest;
import com.company.product.api.plugin.features.flr.call.FlrSearchRequest;
import com.company.product.api.plugin.features.flr.call.FlrSearchResult;
import com.company.product.api.plugin.features.flr.model.FlrFile;
import com.company.product.api.plugin.features.flr.model.FlrFolder;
import com.company.product.api.plugin.features.flr.model.FlrFsObject;
import com.company.product.api.plugin.features.itemrestore.call.ListRequest;
import com.company.product.api.plugin.features.itemrestore.call.SessionRecoveryRequest;
import com.company.product.api.plugin.features.nas.call.NasDownloadRequest;
import com.company.product.api.plugin.features.nas.call.NasOpenResult;
import com.company.product.api.plugin.features.nas.model.NasFlrSession;
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.utils.Utils;
import com.nakivo.nbr.controller.backup.nasflr.NasFlrSessionImpl;
import com.nakivo.nbr.controller.execution.StoppedActionException;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class NasEmulatedFlrSession extends NasFlrSessionImpl implements NasFlrSession{

    private ProductMetadataService pms;

    public NasEmulatedFlrSession(ProductMetadataService pms) {
        this.pms = pms;
    }

    @Override
    public NasOpenResult open(FlrOpenRequest request) throws GenericException {
        // Both folders carry fixed sizes and timestamps and have empty child arrays.
        FlrFolder[] folders = {
                new FlrFolder("test folder 1", 500000, 1643897516, new FlrFile[0]),
                new FlrFolder("test folder 2", 100000, 1643897516, new FlrFile[0])
        };
        return new NasOpenResult(folders);
    }

    @Override
    public FlrListResult list(ListRequest request) throws GenericException {
        System.out.println("FLR emulator for NAS: got list request");
        System.out.println("FLR emulator for NAS: sent list response");
        // An empty file array goes with a total of 0.
        return new FlrListResult(new FlrFile[0], 0);
    }

    @Override
    public FlrSearchResult search(FlrSearchRequest request) throws GenericException {
        System.out.println("FLR emulator for NAS: got search request");
        FlrFsObject[] folders = {
                new FlrFolder("test folder 1", 500000, 1643897516, new FlrFile[0])
        };
        System.out.println("FLR emulator for NAS: sent search response");
        return new FlrSearchResult(false, folders);
    }

    @Override
    public void download(NasDownloadRequest request) throws GenericException {
        // The paths are only logged; the written content does not depend on them.
        System.out.println("FLR emulator for NAS: got download request: " + Arrays.toString(request.getPaths()));
        OutputStream stream = request.getStream();
        try {
            // The listener is told the download started before any byte is written.
            request.getListener().downloadStarted();
            // An optional comment from the request goes first, UTF-8 encoded, ahead of the product
            // line.
            if (request.getComment() != null) {
                stream.write(request.getComment().getBytes(StandardCharsets.UTF_8));
            }
            String comment = "Created by " + pms.getProductMetadata().getProductName() + " v"
                            + pms.getProductMetadata().getVersion();
            stream.write(comment.getBytes(StandardCharsets.UTF_8));
            // There are up to 100 blocks of 1000 writes of the 11-byte "test string", which is
            // 11000 bytes per block and 1,100,000 bytes in total, with a 300 ms pause after each
            // block. A full download therefore takes at least 30 seconds.
            for (int k = 0; k < 100; k++) {
                for (int i = 0; i < 1000 && !request.isStop(); i++) {
                    stream.write("test string".getBytes(StandardCharsets.UTF_8));
                }
                // After a stop the partial block is not flushed, but the stream is still closed
                // below.
                if (request.isStop()) {
                    break;
                }
                stream.flush();
                com.company.product.utils.Utils.sleepPeacefully(300);
            }

            // This method closes the caller's stream whether the loop ran to the end or stopped.
            stream.close();
            if(request.isStop()) {
                // A stop becomes StoppedActionException and, like any IOException, reaches the
                // caller wrapped in GenericException.
                throw new StoppedActionException();
            }
        } catch (IOException | StoppedActionException e) {
            throw new GenericException(e);
        }
        System.out.println("FLR emulator for NAS: sent download response");

    }

    @Override
    public void close() {
        // Closing only waits one second.
        com.company.product.utils.Utils.sleepPeacefully(1000);
    }

    /**
     * Nothing is written: each item counts as recovered after a short pause, until a stop.
     */
    @Override
    public void recover(SessionRecoveryRequest request) throws GenericException {
        // A null item list counts as empty, so nothing is reported.
        List<String> items = request.getItems() == null ? Collections.emptyList() : request.getItems();
        for (int i = 0; i < items.size() && !request.isStop(); i++) {
            Utils.sleepPeacefully(200);
            if (request.getProgressListener() != null) {
                // Progress uses integer division: with 4 items the reports are (1, 25), (2, 50),
                // (3, 75) and (4, 100). The loop runs only when the list is non-empty, so the
                // divisor is never zero.
                request.getProgressListener().report(i + 1, (i + 1) * 100 / items.size());
            }
        }
    }
}
