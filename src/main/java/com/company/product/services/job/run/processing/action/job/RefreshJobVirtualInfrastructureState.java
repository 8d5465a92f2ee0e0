/*
 * Holds the union of all vid sets passed in, ignoring null sets, and answers whether a given vid
 * is among them.
 */
package com.company.product.services.job.run.processing.action.job;

import java.util.HashSet;
import java.util.Set;

public class RefreshJobVirtualInfrastructureState {

    private Set<String> refreshedVidSet = new HashSet<>();

    public RefreshJobVirtualInfrastructureState addRefreshedVidSet(Set<String> refreshedVidSet) {
        if (refreshedVidSet != null) {
            this.refreshedVidSet.addAll(refreshedVidSet);
        }
        return this;
    }

    public boolean wasRefreshed(String vid) {
        return refreshedVidSet.contains(vid);
    }
}
