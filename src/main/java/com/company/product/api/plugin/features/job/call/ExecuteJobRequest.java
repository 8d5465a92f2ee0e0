/*
 * Holds what one execute call needs: the job; listeners for progress, custom state, temporary
 * objects, stop and events; and the quiescing and lock services. It is built with the default
 * constructor and chained setters, so any field left unset is null. toString covers every field,
 * so the listeners and services print through their own toString.
 */
package com.company.product.api.plugin.features.job.call;

import com.company.product.api.plugin.factory.services.lock.PluginLockService;
import com.company.product.api.plugin.factory.services.notification.PluginEventListener;
import com.company.product.api.plugin.factory.services.vss.QuiescingService;
import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.job.model.listeners.JobCustomStateListener;
import com.company.product.api.plugin.features.job.model.listeners.JobProgressListener;
import com.company.product.api.plugin.features.job.model.listeners.JobStopListener;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.JobVolatileObjectListener;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@ToString
@Getter
@Setter
@Accessors(chain = true)
public class ExecuteJobRequest {
    private Job job;
    private JobProgressListener jobProgressListener;
    private JobCustomStateListener customStateListener;
    private JobVolatileObjectListener jobVolatileObjectListener;
    private JobStopListener jobStopListener;
    private PluginEventListener jobEventListener;
    /**
     * A second listener of the same type as the job event listener, kept separate so that skipped
     * item reports go to their own receiver.
     */
    private PluginEventListener skippedItemsReportEventListener;
    private QuiescingService quiescingService;
    private PluginLockService lockService;
}
