/*
 * Builds the event parameters for plugin events of a bare metal recovery, on top of the base
 * plugin event listener that gets the default source, integration, alerter and account. The
 * parameters name only the physical hv type, the backup object vid as source vid and the activity
 * fixed at construction. Job, source object, job execution, every target value and both
 * transporter hosts are null.
 */
package com.company.product.hypervisors.physical.bmr.core.listeners;

import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.constants.CommonConstants;
import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.event.EventConstants;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.plugin.core.integration.AbstractPluginEventListener;
import com.company.product.services.plugin.core.integration.PluginEventIntegration;
import com.company.product.services.plugin.core.integration.call.EventParameters;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;

/**
 * Plugin events of a bare metal recovery: they belong to no job and no inventory transporter (the recovery runs on the
 * transporter of the bootable media), only to the backup restored from.
 */
public class BmrPluginEventListener extends AbstractPluginEventListener {

    /**
     * Fixed for the listener's life and reported as the job activity of every event.
     */
    private final EventConstants.ACTIVITY activity;
    /**
     * Reported as the source vid of every event; a null passed in stays null.
     */
    private final String backupObjectVid;

    public BmrPluginEventListener(EventConstants.SOURCE defaultSource, EventConstants.ACTIVITY activity, PluginEventIntegration integration, Alerter alerter,
                                  AccountInfo accountInfo, String sessionUuid, String backupObjectVid, TransporterHostInfo sourceTransporter,
                                  TransporterHostInfo targetTransporter) {
        super(defaultSource, integration, alerter, accountInfo);
        this.activity = activity;
        this.backupObjectVid = backupObjectVid;
    }

    @Override
    protected EventParameters getEventParameters() {
        // A new anonymous object is built on every call, but both fields it reads are final, so
        // every instance gives the same answers.
        return new EventParameters() {
            @Override
            public Job getJob() {
                // Null, like the source object and the execution, so nothing in the event points
                // to a job run.
                return null;
            }

            @Override
            public SourceObject getSourceObject() {
                return null;
            }

            @Override
            public JobExecution getJobExecution() {
                return null;
            }

            @Override
            public CommonConstants.HvType getHvType() {
                // The hv type is always PHYSICAL, whatever the activity.
                return CommonConstants.HvType.PHYSICAL;
            }

            @Override
            public String getSourceVid() {
                return backupObjectVid;
            }

            @Override
            public String getTargetVid() {
                // All five target values are null, so an event carries no target identity.
                return null;
            }

            @Override
            public String getTargetCurrentName() {
                return null;
            }

            @Override
            public String getTargetName() {
                return null;
            }

            @Override
            public String getResolvedTargetName() {
                return null;
            }

            @Override
            public String getTargetStorageVid() {
                return null;
            }

            @Override
            public String getTargetLuVid() {
                return null;
            }

            @Override
            public EventConstants.ACTIVITY getJobActivity() {
                return activity;
            }

            @Override
            public TransporterHost getSourceTransporter() {
                return null;
            }

            @Override
            public TransporterHost getTargetTransporter() {
                return null;
            }
        };
    }
}
