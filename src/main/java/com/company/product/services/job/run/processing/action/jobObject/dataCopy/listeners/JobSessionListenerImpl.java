/*
 * Saves a realtime session id reported by the transport onto the source object inside a write, run
 * under the stored account.
 */
package com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners;

import com.company.product.api.plugin.features.job.model.listeners.JobSessionListener;
import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.util.logging.Alerter;

public class JobSessionListenerImpl implements JobSessionListener {

    private Alerter alerter;
    private RunAsService runAsService;
    private GenericResolver gr;
    private SourceObject sourceObject;
    private AccountInfo accountInfo;

    public JobSessionListenerImpl(Alerter alerter, RunAsService runAsService, GenericResolver gr, SourceObject sourceObject, AccountInfo accountInfo) {
        this.alerter = alerter;
        this.runAsService = runAsService;
        this.gr = gr;
        this.sourceObject = sourceObject;
        this.accountInfo = accountInfo;
    }

    /**
     * A null session id is ignored. The source object is reattached before it is modified, and the
     * field keeps the reattached instance, so later calls work on that instance.
     */
    public void reportSessionId(String sessionId) {
        runAsService.runAsNoException(() -> {
            if (sessionId != null) {
                alerter.info("Update sessionId to sourceObject" + sessionId);
                gr.write(() -> {
                    sourceObject = gr.reattach(sourceObject);
                    sourceObject.setRealtimeSessionId(sessionId);
                    gr.save(sourceObject);
                });
            }
        }, accountInfo);
    }
}
