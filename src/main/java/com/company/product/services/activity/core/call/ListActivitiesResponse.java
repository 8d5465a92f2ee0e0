/*
 * Carries one page of activities together with the counts of running and non-running activities,
 * as returned by the activity listing. Each setter returns the same instance, so a response can be
 * built in a single chained expression.
 */
package com.company.product.services.activity.core.call;

import com.company.product.services.activity.core.model.Activity;

import java.util.List;

/**
 * Mutable holder; getActivities returns the stored list itself, so the caller shares it.
 */
public class ListActivitiesResponse {

    private int runningCount;

    private int nonRunningCount;

    private List<Activity> activities;

    public int getRunningCount() {
        return runningCount;
    }

    public ListActivitiesResponse setRunningCount(int runningCount) {
        this.runningCount = runningCount;
        return this;
    }

    public int getNonRunningCount() {
        return nonRunningCount;
    }

    public ListActivitiesResponse setNonRunningCount(int nonRunningCount) {
        this.nonRunningCount = nonRunningCount;
        return this;
    }

    public List<Activity> getActivities() {
        return activities;
    }

    public ListActivitiesResponse setActivities(List<Activity> activities) {
        this.activities = activities;
        return this;
    }

}
