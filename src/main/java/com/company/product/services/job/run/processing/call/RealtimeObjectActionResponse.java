/*
 * Collects the results of a realtime object action: three timing values and a list of virtual
 * disks. The fields are boxed Long, so an unset value stays null rather than zero. The setters
 * return void, so unlike the request classes they cannot be chained.
 */
package com.company.product.services.job.run.processing.call;

import com.company.product.hypervisors.vmware.discovery.core.model.VirtualDisk;

import java.util.List;

public class RealtimeObjectActionResponse {

    private Long timeUpdateConfig;
    private Long timeCallSourceService;
    private Long timeCallJournalService;
    private List<VirtualDisk> virtualDisks;

    public Long getTimeUpdateConfig() {
        return timeUpdateConfig;
    }

    public void setTimeUpdateConfig(Long timeUpdateConfig) {
        this.timeUpdateConfig = timeUpdateConfig;
    }

    public Long getTimeCallSourceService() {
        return timeCallSourceService;
    }

    public void setTimeCallSourceService(Long timeCallSourceService) {
        this.timeCallSourceService = timeCallSourceService;
    }

    public List<VirtualDisk> getVirtualDisks() {
        return virtualDisks;
    }

    /**
     * Stores the given list reference as it is; no copy is made.
     */
    public void setVirtualDisks(List<VirtualDisk> virtualDisks) {
        this.virtualDisks = virtualDisks;
    }

    public Long getTimeCallJournalService() {
        return timeCallJournalService;
    }

    public void setTimeCallJournalService(Long timeCallJournalService) {
        this.timeCallJournalService = timeCallJournalService;
    }
}
