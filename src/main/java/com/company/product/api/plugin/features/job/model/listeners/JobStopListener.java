/*
 * A query rather than a callback: the job asks it whether a stop has been requested.
 */
package com.company.product.api.plugin.features.job.model.listeners;

public interface JobStopListener {

    boolean isStopped();
}
