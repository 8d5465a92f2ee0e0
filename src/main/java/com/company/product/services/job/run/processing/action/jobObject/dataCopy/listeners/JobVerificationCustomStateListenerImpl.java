/*
 * Stores the verification custom-state bytes on a job object, looked up by id inside a write under
 * the stored account. It then logs the bytes as a hex dump, prefixed with the job and the job
 * object.
 */
package com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners;

import com.company.product.api.plugin.features.job.model.listeners.JobCustomStateListener;
import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;

import name.wramner.util.HexDumpEncoder;

public class JobVerificationCustomStateListenerImpl implements JobCustomStateListener {

    private Alerter alerter;
    private RunAsService runAsService;
    private GenericResolver gr;
    private Long jobObjectId;
    private AccountInfo accountInfo;

    public JobVerificationCustomStateListenerImpl(Alerter alerter, RunAsService runAsService, GenericResolver gr, Long jobObjectId, AccountInfo accountInfo) {
        this.alerter = alerter;
        this.runAsService = runAsService;
        this.gr = gr;
        this.jobObjectId = jobObjectId;
        this.accountInfo = accountInfo;
    }

    /**
     * The job object is loaded fresh by id on each call. Its job is reattached so it can be used
     * for the log prefix after the write ends. The result stays null unless the block reaches its
     * end, and null maps to false.
     */
    @Override
    public boolean report(byte[] verificationCustomState) {
        Boolean[] result = new Boolean[1];
        runAsService.runAsNoException(() -> {
            Options[] options = new Options[1];
            gr.write(() -> {
                final JobObject jobObject = gr.get(JobObject.class, jobObjectId);
                jobObject.setVerificationCustomState(verificationCustomState);
                gr.save(jobObject);
                // Options are built inside the write and passed out through a one-element array
                // for logging after it.
                options[0] = Options.prefixedBy(new Identifiable[]{gr.reattach(jobObject.getJob()), jobObject});
            });
            alerter.l7info(options[0]
                    , "services.jobrunner.jo.action.verification.custom.state.received"
                    , verificationCustomState != null ? HEX_DUMP_ENCODER.encode(verificationCustomState) : null);
            result[0] = true;
        }, accountInfo);

        return result[0] == null ? false : result[0];
    }

    /**
     * One encoder is shared by all instances.
     */
    private static final HexDumpEncoder HEX_DUMP_ENCODER = new HexDumpEncoder();
}
