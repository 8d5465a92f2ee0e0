/*
 * Holds a pair of task counts, running and waiting, both 0 until set; the setters return this so
 * calls chain, e.g. new TransporterLoadStatisticResponse().setRunningTasks(3).setWaitingTasks(1).
 */
package com.company.product.services.transporter.loadBalancing.call;

public class TransporterLoadStatisticResponse {

    private int runningTasks;
    private int waitingTasks;

    public TransporterLoadStatisticResponse() {
    }

    public int getRunningTasks() {
        return runningTasks;
    }

    public int getWaitingTasks() {
        return waitingTasks;
    }

    public TransporterLoadStatisticResponse setRunningTasks(int runningTasks) {
        this.runningTasks = runningTasks;
        return this;
    }

    public TransporterLoadStatisticResponse setWaitingTasks(int waitingTasks) {
        this.waitingTasks = waitingTasks;
        return this;
    }
}
