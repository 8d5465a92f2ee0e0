/*
 * Wraps a list of per-target replica states; the list is set once in the constructor and stored as
 * passed.
 */
package com.company.product.services.job.management.core.call;

import java.util.List;

public class CollectReplicaStatesResponse {

    private List<State> states;

    public List<State> getStates() {
        return states;
    }

    public CollectReplicaStatesResponse(List<State> states) {
        this.states = states;
    }

    /**
     * One entry per target vid, with a flag saying whether that target is in failover replication
     * state. It is static, so entries can be built without an enclosing response.
     */
    public static class State {

        private String targetVid;
        private boolean isInFailoverReplicationState;

        public String getTargetVid() {
            return targetVid;
        }

        public boolean isInFailoverReplicationState() {
            return isInFailoverReplicationState;
        }

        public State(String targetVid, boolean isInFailoverReplicationState) {
            this.targetVid = targetVid;
            this.isInFailoverReplicationState = isInFailoverReplicationState;
        }
    }

}
