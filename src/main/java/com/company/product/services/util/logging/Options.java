/*
 * Carries a name, a vid and target objects, which AbstractAlerter reads directly through package
 * access and renders into a line prefix. Each constructor fills one combination and leaves the
 * other fields null.
 */
package com.company.product.services.util.logging;

import com.company.product.services.core.model.Identifiable;

/**
 * Names the items a log line is about; the alerter renders them as the line's prefix, e.g.
 * "[Job 12] ".
 */
public class Options {
    final String prefixItemName;
    final String prefixItemVid;
    final Object[] prefixTargets;

    public Options(String prefixItemName, String prefixItemVid) {
        this.prefixItemName = prefixItemName;
        this.prefixItemVid = prefixItemVid;
        this.prefixTargets = null;
    }

    /**
     * The vid of the target is resolved by the alerter when the line is logged.
     */
    public Options(Object prefixTarget, String prefixItemName) {
        this.prefixItemName = prefixItemName;
        this.prefixItemVid = null;
        this.prefixTargets = new Object[]{prefixTarget};
    }

    public Options(Identifiable... prefixTarget) {
        this.prefixItemName = null;
        this.prefixItemVid = null;
        // The caller's array is stored as passed, so later changes to it show in lines rendered
        // afterwards.
        this.prefixTargets = prefixTarget;
    }

    public static Options prefixedBy(Identifiable... items) {
        return new Options(items);
    }
}
