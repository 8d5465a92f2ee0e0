/*
 * Exposes real-time replication downloads over the remoting API and hands each call to the job
 * service bean that Spring injects. All three methods are open to the master tenant and are gated
 * on the licensing property that allows creating real-time replication jobs. Each method catches
 * any Throwable from the service, including errors and runtime exceptions, and rethrows it wrapped
 * in RealtimeReplicationException, so remote callers see a single declared exception type with the
 * original as its cause.
 */
package com.company.product.services.realtime.facade;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.services.realtimereplication.RealtimeReplicationException;
import com.company.product.api.services.realtimereplication.RealtimeReplicationManagement;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.utils.RealtimeReplicationJobService;
import com.company.product.services.licensing.instrumentation.Licensed;

import java.io.File;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@RemotingApiAction(RealtimeReplicationManagement.class)
public class RealtimeReplicationFacade implements RealtimeReplicationManagement {

    /**
     * Injected into the field by Spring, so the methods below depend on the bean being managed by
     * the container.
     */
    @Autowired
    private RealtimeReplicationJobService realtimeReplicationJobService;

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Licensed(property = LicensingConstants.PROPERTY.JOB_CAN_CREATE_REAL_TIME_REPLICATION, value = true)
    public File downloadJournalServiceInstaller() throws RealtimeReplicationException {
        try {
            return realtimeReplicationJobService.getJournalServiceInstaller();
        } catch (Throwable t) {
            throw new RealtimeReplicationException(t);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Licensed(property = LicensingConstants.PROPERTY.JOB_CAN_CREATE_REAL_TIME_REPLICATION, value = true)
    public File downloadIoFilterBundle() throws RealtimeReplicationException {
        try {
            return realtimeReplicationJobService.getIoFilterBundle();
        } catch (Throwable t) {
            throw new RealtimeReplicationException(t);
        }
    }

    /**
     * Reuses the same service call as downloadIoFilterBundle and keeps only the file name.
     */
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Licensed(property = LicensingConstants.PROPERTY.JOB_CAN_CREATE_REAL_TIME_REPLICATION, value = true)
    public String getIoFilterBundleName() throws RealtimeReplicationException {
        // The whole bundle File is fetched just to read its name, so any failure to locate the
        // bundle reaches the caller here as RealtimeReplicationException. A null File would throw
        // when getName is called, and that exception is wrapped in the same way.
        try {
            return realtimeReplicationJobService.getIoFilterBundle().getName();
        } catch (Throwable t) {
            throw new RealtimeReplicationException(t);
        }
    }
}
