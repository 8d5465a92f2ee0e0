/*
 * Routes prepare and cleanup requests to the Windows or Linux collector, chosen by the operating
 * system type of the request's virtual machine. Both methods switch on the same value but react
 * differently to any other OS type. Prepare throws an exception carrying the localized
 * unsupported-OS message. Cleanup only logs that message through the main alerter, prefixed by the
 * machine, and then returns.
 */
package com.company.product.services.indexing.core.collect;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.i18n.Lang;
import com.company.product.services.indexing.core.call.CleanupRequest;
import com.company.product.services.indexing.core.call.PrepareRequest;
import com.company.product.services.indexing.core.call.PrepareResponse;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class FileIndexingCollectService {

    @Autowired
    private WindowsFileIndexingCollectService windowsFileIndexingCollectService;

    @Autowired
    private LinuxFileIndexingCollectService linuxFileIndexingCollectService;

    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    public PrepareResponse prepare(PrepareRequest request) throws Exception {

        switch (request.getVm().getOsType()) {
            case WINDOWS:
                return windowsFileIndexingCollectService.prepare(request);
            case LINUX:
                return linuxFileIndexingCollectService.prepare(request);
            default:
                // The caller gets this exception rather than a failed PrepareResponse.
                throw new Exception(Lang.get("services.job.indexing.error.os.unsupported", new Object[0]));
        }
    }

    public void cleanup(CleanupRequest request){
        switch (request.getVm().getOsType()) {
            case WINDOWS:
                windowsFileIndexingCollectService.cleanup(request);
                break;
            case LINUX:
                linuxFileIndexingCollectService.cleanup(request);
                break;
            default:
                // Cleanup never throws for an unsupported OS, so a caller's cleanup path keeps
                // going.
                alerter.l7error(Options.prefixedBy(new Identifiable[]{request.getVm()}),
                        "services.job.indexing.error.os.unsupported", new Object[0]);
                break;
        }
    }
}
