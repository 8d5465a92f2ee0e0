/*
 * Holds the mutable per-item state that the manage service's start, stop and scheduled ticks all
 * share. It carries the schedule uuid used to remove the task, the integration to call, the last
 * start time, the current frequency, and the collector state passed between runs. stop and stopAll
 * set the stopped flag, while the other mutable fields are changed by the scheduled ticks.
 */
package com.company.product.services.monitoring.metric.core.operation.state;

import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.monitoring.metric.core.operation.integration.MonitoringDataCollectOperationIntegration;

import org.joda.time.DateTime;

public class DiscoveryItemMonitoringContext {
    /**
     * Volatile so that a stop flagged under the manage service's lock is seen by a tick thread
     * that reads it without that lock.
     */
    private volatile boolean stopped;
    private final String scheduleUuid;
    private final DiscoveryItem discoveryItem;
    private final MonitoringDataCollectOperationIntegration service;
    /**
     * Null until the first tick that proceeds to collection.
     */
    private DateTime lastStartTime;
    /**
     * Frequency in seconds. It starts at the value passed in and is then reset after each run to
     * 60, 300 or 600.
     */
    private int currentFrequency;
    // the state of monitoring between iterations
    private MonitoringCollectorState collectorContext;

    public DiscoveryItemMonitoringContext(String scheduleUuid, DiscoveryItem discoveryItem, MonitoringDataCollectOperationIntegration service, int currentFrequency) {
        this.scheduleUuid = scheduleUuid;
        this.discoveryItem = discoveryItem;
        this.service = service;
        this.currentFrequency = currentFrequency;
    }

    public MonitoringDataCollectOperationIntegration getService() {
        return service;
    }

    public DiscoveryItem getDiscoveryItem() {
        return discoveryItem;
    }

    public boolean isStopped() {
        return stopped;
    }

    public DiscoveryItemMonitoringContext setStopped(boolean stopped) {
        this.stopped = stopped;
        return this;
    }

    public String getScheduleUuid() {
        return scheduleUuid;
    }

    public void setLastStartTime(DateTime startTime) {
        this.lastStartTime = startTime;
    }

    public DateTime getLastStartTime() {
        return lastStartTime;
    }

    public MonitoringCollectorState getCollectorContext() {
        return collectorContext;
    }

    public DiscoveryItemMonitoringContext setCollectorContext(MonitoringCollectorState collectorContext) {
        this.collectorContext = collectorContext;
        return this;
    }

    public int getCurrentFrequency() {
        return currentFrequency;
    }

    public DiscoveryItemMonitoringContext setCurrentFrequency(int currentFrequency) {
        this.currentFrequency = currentFrequency;
        return this;
    }
}
