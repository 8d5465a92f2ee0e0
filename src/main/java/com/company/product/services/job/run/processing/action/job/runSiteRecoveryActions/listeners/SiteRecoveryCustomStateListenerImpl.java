/*
 * Stores opaque custom state bytes reported by a job on the action's SourceObject and logs them as
 * a hex dump. The save runs inside a GenericResolver write under RunAsService with the
 * constructor's account, and the method returns true once both the save and the log line have
 * completed.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.listeners;

import com.company.product.api.plugin.features.job.model.listeners.JobCustomStateListener;
import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.util.logging.Alerter;

import name.wramner.util.HexDumpEncoder;

public class SiteRecoveryCustomStateListenerImpl implements JobCustomStateListener {

    private Alerter alerter;
    private RunAsService runAsService;
    private GenericResolver gr;

    private SourceObject actionObject;
    private AccountInfo accountInfo;

    private static final HexDumpEncoder HEX_DUMP_ENCODER = new HexDumpEncoder();

    public SiteRecoveryCustomStateListenerImpl(Alerter alerter, RunAsService runAsService, GenericResolver gr, SourceObject actionObject, AccountInfo accountInfo) {
        this.alerter = alerter;
        this.runAsService = runAsService;
        this.gr = gr;
        this.actionObject = actionObject;
        this.accountInfo = accountInfo;
    }

    @Override
    public boolean report(byte[] customState) {
        Boolean[] result = new Boolean[1];

        runAsService.runAsNoException(
            () -> {
                gr.write(
                    () -> {
                        // Reassigning the field keeps this and later reports working on the
                        // instance returned by reattach before the state is set and saved.
                        actionObject = gr.reattach(actionObject);
                        actionObject.setCustomState(customState);
                        gr.save(actionObject);
                    }
                );

                alerter.l7info("services.jobrunner.jo.action.custom.state.received",
                               customState != null ? HEX_DUMP_ENCODER.encode(customState) : null);

                result[0] = true;
            },

            accountInfo
        );

        // If the lambda stops before setting the slot, it stays null and false is returned instead
        // of unboxing null.
        return result[0] == null ? false : result[0];
    }
}
