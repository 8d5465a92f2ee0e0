/*
 * Records what was found at a target database: whether it exists, whether it is empty, whether it
 * is compatible, and the isUpdateCredentials flag. The class has the implicit public constructor,
 * so every flag starts false until a chained setter, each returning this, sets it. The field
 * comments read as nested: emptiness matters only when the database exists, and compatibility only
 * when it also is not empty.
 */
package com.company.product.services.externaldatabase.core.call;

public class CheckTargetDatabaseResponse {
    /**
     * is true when there is target database instance exist
     */
    private boolean isExisting;

    /**
     * when target database exist - is it empty?
     */
    private boolean isEmpty;

    /**
     * when target database exist and not empty - is it compatible?
     */
    private boolean isCompatible;

    /**
     * This flag is set and read independently of the other three; nothing in this class ties it to
     * them.
     */
    private boolean isUpdateCredentials;

// ------------------------ GETTERS ------------------------

    public boolean isExisting() {
        return isExisting;
    }

    public boolean isEmpty() {
        return isEmpty;
    }

    public boolean isCompatible() {
        return isCompatible;
    }

    public boolean isUpdateCredentials() {
        return isUpdateCredentials;
    }

// -------------------------- OTHER METHODS --------------------------

    public CheckTargetDatabaseResponse setExisting(boolean isExisting) {
        this.isExisting = isExisting;
        return this;
    }

    public CheckTargetDatabaseResponse setEmpty(boolean isEmpty) {
        this.isEmpty = isEmpty;
        return this;
    }

    public CheckTargetDatabaseResponse setCompatible(boolean isCompatible) {
        this.isCompatible = isCompatible;
        return this;
    }

    public CheckTargetDatabaseResponse setUpdateCredentials(boolean isUpdateCredentials) {
        this.isUpdateCredentials = isUpdateCredentials;
        return this;
    }

    @Override
    public String toString() {
        // Example: a fresh instance prints CheckTargetDatabaseResponse(isExisting=false,
        // isEmpty=false, isCompatible=false, isUpdateCredentials=false).
        return "CheckTargetDatabaseResponse(" +
                "isExisting=" + isExisting() +
                ", isEmpty=" + isEmpty() +
                ", isCompatible=" + isCompatible() +
                ", isUpdateCredentials=" + isUpdateCredentials() +
                ")";
    }
}
