/*
 * Holds the result of comparing two discovery contexts as three separate contexts, one each for
 * the records to insert, update and delete. The setters return this so that all three can be set
 * in one chained expression. Nothing is validated.
 */
package com.company.product.hypervisors.s3compatible.discovery.core.util;

/**
 * Contains three discovery contexts for insert, delete and update phase.
 * 
 */
public class S3CompatibleComparedContext {

    /**
     * Stays null until set. The getters hand back whatever was stored, null included.
     */
    private S3CompatibleDiscoveryContext insertContext;

    private S3CompatibleDiscoveryContext updateContext;

    private S3CompatibleDiscoveryContext deleteContext;


    public S3CompatibleDiscoveryContext getInsertContext() {
        return insertContext;
    }

    public S3CompatibleDiscoveryContext getUpdateContext() {
        return updateContext;
    }

    public S3CompatibleDiscoveryContext getDeleteContext() {
        return deleteContext;
    }



    public S3CompatibleComparedContext setInsertContext(S3CompatibleDiscoveryContext insertContext) {
        this.insertContext = insertContext;
        return this;
    }

    public S3CompatibleComparedContext setUpdateContext(S3CompatibleDiscoveryContext updateContext) {
        this.updateContext = updateContext;
        return this;
    }

    public S3CompatibleComparedContext setDeleteContext(S3CompatibleDiscoveryContext deleteContext) {
        this.deleteContext = deleteContext;
        return this;
    }
}
