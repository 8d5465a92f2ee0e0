/*
 * Holds an object id with two Joda DateTime stamps, added and firstFailure, and gives it value
 * semantics: equals, hashCode and toString all use the same three fields. Two instances with equal
 * fields therefore behave as one key in hash-based collections. Setters return this for chaining.
 */
package com.company.product.services.util.volatiles.dto;

import org.joda.time.DateTime;

public class VolatileObjectShortInfo {

    private String objectId;
    private DateTime added;
    private DateTime firstFailure;

    public String getObjectId() {
        return objectId;
    }

    public DateTime getAdded() {
        return added;
    }

    public DateTime getFirstFailure() {
        return firstFailure;
    }

    public VolatileObjectShortInfo setObjectId(String objectId) {
        this.objectId = objectId;
        return this;
    }

    public VolatileObjectShortInfo setAdded(DateTime added) {
        this.added = added;
        return this;
    }

    public VolatileObjectShortInfo setFirstFailure(DateTime firstFailure) {
        this.firstFailure = firstFailure;
        return this;
    }

    /**
     * Compares the three fields null-safely, with a null matching only a null. canEqual lets the
     * other side veto, so a subclass that overrides canEqual is never equal to a plain instance in
     * either direction.
     */
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof VolatileObjectShortInfo)) return false;
        VolatileObjectShortInfo other = (VolatileObjectShortInfo) o;
        if (!other.canEqual(this)) return false;
        Object this$objectId = this.getObjectId(), other$objectId = other.getObjectId();
        if (this$objectId == null ? other$objectId != null : !this$objectId.equals(other$objectId)) return false;
        Object this$added = this.getAdded(), other$added = other.getAdded();
        if (this$added == null ? other$added != null : !this$added.equals(other$added)) return false;
        Object this$firstFailure = this.getFirstFailure(), other$firstFailure = other.getFirstFailure();
        if (this$firstFailure == null ? other$firstFailure != null : !this$firstFailure.equals(other$firstFailure))
            return false;
        return true;
    }

    protected boolean canEqual(Object other) {
        return other instanceof VolatileObjectShortInfo;
    }

    /**
     * Folds each field into result as result*59 plus its hash, using 43 for null; with all three
     * fields null this gives ((1*59+43)*59+43)*59+43 = 357642. Int overflow wraps silently.
     * Because the value depends on mutable fields, changing one after the instance is put in a
     * hash set leaves it in the wrong bucket.
     */
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        Object $objectId = this.getObjectId();
        result = result * PRIME + ($objectId == null ? 43 : $objectId.hashCode());
        Object $added = this.getAdded();
        result = result * PRIME + ($added == null ? 43 : $added.hashCode());
        Object $firstFailure = this.getFirstFailure();
        result = result * PRIME + ($firstFailure == null ? 43 : $firstFailure.hashCode());
        return result;
    }

    public String toString() {
        return "VolatileObjectShortInfo(objectId=" + this.getObjectId() + ", added=" + this.getAdded() + ", firstFailure=" + this.getFirstFailure() + ")";
    }
}
