/*
 * Holds the state shared by one site recovery action run: the action, its source objects, the
 * replication job objects, the activity, and a map of state objects keyed by class. Setters return
 * this, so a context can be built in one chained expression.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call;

import com.company.product.services.event.EventConstants;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.SourceObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RunSiteRecoveryActionContext {

    private SiteRecoveryAction action;
    /**
     * Keyed by the exact runtime class of each stored object, so the map holds at most one state
     * per class.
     */
    private Map<Class, Object> actionStates = new HashMap<>(5);
    private List<SourceObject> actionObjects;
    private List<JobObject> replicationJobObjects;
    private EventConstants.ACTIVITY activity;

    public void addActionState(Object actionState) {
        // Adding a second object of the same class replaces the first. A null argument throws
        // NullPointerException from getClass.
        actionStates.put(actionState.getClass(), actionState);
    }

    public boolean hasActionState(Class clazz) {
        return actionStates.containsKey(clazz);
    }

    @SuppressWarnings("unchecked")
    public <T> T getActionState(Class<T> stateClass) {
        // Lookup is by exact class, so asking for a supertype or interface of a stored object
        // returns null, as does a class never added. The unchecked cast cannot fail, because each
        // key is its value's own class.
        return (T) actionStates.get(stateClass);
    }

    public List<SourceObject> getActionObjects() {
        return actionObjects;
    }

    public RunSiteRecoveryActionContext setActionObjects(List<SourceObject> actionObjects) {
        this.actionObjects = actionObjects;
        return this;
    }

    public List<JobObject> getReplicationJobObjects() {
        return replicationJobObjects;
    }

    public RunSiteRecoveryActionContext setReplicationJobObjects(List<JobObject> replicationJobObjects) {
        this.replicationJobObjects = replicationJobObjects;
        return this;
    }

    public EventConstants.ACTIVITY getActivity() {
        return activity;
    }

    public RunSiteRecoveryActionContext setActivity(EventConstants.ACTIVITY activity) {
        this.activity = activity;
        return this;
    }

    public SiteRecoveryAction getAction() {
        return action;
    }

    public RunSiteRecoveryActionContext setAction(SiteRecoveryAction action) {
        this.action = action;
        return this;
    }
}
