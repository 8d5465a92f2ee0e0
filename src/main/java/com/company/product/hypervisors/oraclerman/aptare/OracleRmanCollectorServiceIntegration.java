/*
 * Registers a Spring @Service for the Oracle RMAN hypervisor on top of
 * AbstractHypervisorCollectorServiceIntegration. Each override here ignores its argument and
 * returns null.
 */
package com.company.product.hypervisors.oraclerman.aptare;

import com.company.product.api.services.aptare.dto.ProtectionSourceDto;
import com.company.product.services.aptare.core.integration.AbstractHypervisorCollectorServiceIntegration;
import com.company.product.services.aptare.core.integration.HypervisorCollectorServiceIntegrationException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.job.management.core.model.Job;

import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class OracleRmanCollectorServiceIntegration extends AbstractHypervisorCollectorServiceIntegration {

    private static final String VM_KEY = "aptare.hypervisors.oracle.rman.job.display.database";

    @Override
    public String getContainerName(Identifiable item) {
        return null;
    }

    @Override
    public String getBackupJobOptionsSummary(Job job) {
        return null;
    }

    @Override
    public String getRecoveryJobOptionsSummary(Job job) {
        return null;
    }

    /**
     * The declared HypervisorCollectorServiceIntegrationException is never thrown by this body,
     * and the result is null rather than a list, so a caller that iterates the result must check
     * for null first.
     */
    @Override
    public List<ProtectionSourceDto> collect(String tid) throws HypervisorCollectorServiceIntegrationException {
        return null;
    }

    @Override
    public ProtectionSourceDto getSourceInfo(String sourceVid) throws HypervisorCollectorServiceIntegrationException {
        return null;
    }

}
