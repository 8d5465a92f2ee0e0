/*
 * Runs a background poll that wakes every few seconds and, on every fourth wake, loads the job
 * object and asks the replication service for the realtime session status, keeping the latest
 * reply for callers. The poll runs under the given account through the run-as service. It ends
 * once setStopped is called, the run context reports stopped, or a stored reply is not successful.
 */
package com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions;

import com.company.product.api.plugin.features.realtime.replication.call.GetSessionStatusResponse;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.utils.RealtimeReplicationJobService;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.utils.Utils;

public class CheckStatusThread extends Thread {

    /**
     * Wake-up period in milliseconds; each wake checks whether to stop before doing anything else.
     */
    private static final long CHECK_STATE_INTERVAL = 5000;
    /**
     * Status is queried once the slept time reaches this; with a 5000 ms wake that is every fourth
     * wake.
     */
    private static final long GET_SESSION_STATUS_INTERVAL = 20000;

    /**
     * Volatile so a setStopped call from another thread is seen by the polling loop.
     */
    private volatile boolean exit = false;

    private RunJobObjectActionRequest runJobObjectActionRequest;
    private RunAsService runAsService;
    private RealtimeReplicationJobService realtimeReplicationJobService;
    private BasicAccountInfo accountInfo;
    private GenericResolver gr;

    /**
     * Latest session status reply; stays null until a status query has returned, and a reply that
     * is not successful ends the loop.
     */
    private GetSessionStatusResponse response;

    public CheckStatusThread(RunJobObjectActionRequest runJobObjectActionRequest, RunAsService runAsService,
                             RealtimeReplicationJobService realtimeReplicationJobService,
                             BasicAccountInfo accountInfo, GenericResolver gr) {
        this.runJobObjectActionRequest = runJobObjectActionRequest;
        this.runAsService = runAsService;
        this.realtimeReplicationJobService = realtimeReplicationJobService;
        this.accountInfo = accountInfo;
        this.gr = gr;
    }

    @Override
    public void run() {
        runAsService.runAsNoException(() -> {
            // Milliseconds since the last status query: 5000, 10000, 15000, then 20000 triggers a
            // query and resets it to 0.
            long slept = 0;
            do {
                Utils.sleepPeacefully(CHECK_STATE_INTERVAL);
                if (shouldStop()) {
                    return;
                }
                slept += CHECK_STATE_INTERVAL;
                if (slept >= GET_SESSION_STATUS_INTERVAL) {
                    try {
                        JobObject jobObject = gr.get(JobObject.class,
                                runJobObjectActionRequest.getContext().getSourceObject().getId());
                        // Only jobs that already have a realtime session id are queried; otherwise
                        // the previous response is kept.
                        if (jobObject != null && jobObject.getRealtimeSessionId() != null) {
                            VirtualMachine sourceItem = InventoryUtils.getExisting(gr, jobObject.getSourceVid());
                            response = realtimeReplicationJobService.getSessionStatus(
                                    jobObject, sourceItem, runJobObjectActionRequest.getJobObjectRunListener()
                                            .getProgressListener());
                        }
                    } catch (Exception e) {
                        // A failed lookup or query is only printed; the loop goes on and tries
                        // again after the next full interval.
                        e.printStackTrace();
                    }
                    // Reset even after a failure or a skipped query, so queries stay spaced by the
                    // full interval.
                    slept = 0;
                }
            } while (!shouldStop());
        }, accountInfo);
    }

    /**
     * A non-null reply that is not successful stops polling, and callers can still read that reply
     * through getResponse.
     */
    private boolean shouldStop() {
        return exit || runJobObjectActionRequest.getContext().isStopped()
                || (response != null && !response.isSuccessful());
    }

    public void setStopped() {
        exit = true;
    }

    public GetSessionStatusResponse getResponse() {
        return response;
    }

}
