/*
 * Counts live runners as one total and per parent id, so callers can block until work ends. Each
 * addRunner should be paired with a removeRunner of the same kind. waitForRunners polls the count
 * every checkStateWait milliseconds until it is zero. All counts are read and changed under one
 * private lock, which is held only inside each getRunner call and not during the sleep.
 */
package com.company.product.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * This class presents the runner manager.
 * Is used to control the status of current active runners.
 */
public class RunnerThreadManager {

    /**
     * Five seconds, in milliseconds, between polls.
     */
    private static final long DEFAULT_CHECK_STATE_WAIT = 5 * 1000;

    private long checkStateWait;
    private final Object LOCK = new Object();

    /**
     * The total across all runners; the id-based add and remove change it as well.
     */
    private int liveRunners;
    /**
     * Per-parent counts; an id stays in the map after its count falls to zero.
     */
    private Map<String, Integer> liveRunnersMap;

    public RunnerThreadManager(){
        this(DEFAULT_CHECK_STATE_WAIT);
    }

    /**
     * Creates a manager with a custom check interval.
     *
     * @param checkStateWait
     *              - the time which defines the time between two checks for live runners.
     */
    public RunnerThreadManager(long checkStateWait){

        liveRunners = 0;
        liveRunnersMap = new HashMap<>();
        this.checkStateWait = checkStateWait;
    }

    /**
     * Sets live runners to zero
     */
    public void resetRunner(){

        synchronized ( LOCK ) {
            liveRunners = 0;
            // Replacing the map resets every per-parent count along with the total.
            liveRunnersMap = new HashMap<>();
        }

    }

    /**
     * Gets the number of live runners
     *
     * @return liveRunners
     */
    public int getRunner(){

        synchronized ( LOCK ) {
            return liveRunners;
        }
    }

    /**
     * Gets the number of live runners for specific parentId
     *
     * @return liveRunners
     */
    public int getRunner(String parentId){

        synchronized ( LOCK ) {
            if(liveRunnersMap.containsKey(parentId)){
                return liveRunnersMap.get(parentId);
            } else {
                return 0;
            }
        }
    }

    /**
     * Increments the number of live runners
     */
    public void addRunner(){

        synchronized ( LOCK ) {
            liveRunners++;
        }
    }

    /**
     * Increments the number of live runners
     */
    public void addRunner(String parentId){

        synchronized ( LOCK ) {

            if(liveRunnersMap.containsKey(parentId)){
                liveRunnersMap.put(parentId, liveRunnersMap.get(parentId) + 1);
            } else {
                liveRunnersMap.put(parentId, 1);
            }

            liveRunners++;
        }
    }

    /**
     * Decrements live runners
     */
    public void removeRunner(){

        synchronized ( LOCK ) {
            liveRunners--;
        }
    }

    /**
     * Decrements live runners
     */
    public void removeRunner(String parentId){

        synchronized ( LOCK ) {

            // A remove for an id that was never added leaves the map as it is but still lowers the
            // total.
            if(liveRunnersMap.containsKey(parentId)){
                liveRunnersMap.put(parentId, liveRunnersMap.get(parentId) - 1);
            }

            liveRunners--;
        }
    }

    /**
     * Waits for all tasks to be go dead.
     */
    public void waitForRunners(){

        // The loop stops only at exactly zero, so removes must match earlier adds. An interrupt
        // during the sleep ends the wait early without rethrowing.
        if(getRunner() > 0){
            while (getRunner() != 0) {

                try {

                    Thread.sleep(checkStateWait);
                } catch (InterruptedException ignore) {

                    break;
                }
            }
        }
    }

    /**
     * Waits for all tasks to be go dead.
     */
    public void waitForRunners(String parentId){

        // Only this parent's count is watched, and an unknown id reads as 0, so the method returns
        // at once.
        if(getRunner(parentId) > 0){
            while (getRunner(parentId) != 0) {

                try {

                    Thread.sleep(checkStateWait);
                } catch (InterruptedException ignore) {

                    break;
                }
            }
        }
    }
}
