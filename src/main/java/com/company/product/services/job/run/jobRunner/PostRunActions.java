package com.company.product.services.job.run.jobRunner;

import java.util.HashSet;
import java.util.Set;

/**
 * Work deferred to the end of a job run. Only code in this package can create it.
 */
public class PostRunActions {

    /**
     * The DI that are to be updated at the end of the job run
     */
    private Set<String> diToUpdate = new HashSet<>(2);

    PostRunActions() {
    }

    /**
     * Returns the live set, so callers add entries to it directly.
     */
    public Set<String> getDiToUpdate() {
        return diToUpdate;
    }
}
