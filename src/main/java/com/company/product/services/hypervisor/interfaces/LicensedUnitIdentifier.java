/*
 * Identifies a licensed unit by hypervisor type, unit type and identifier, and records the vids it
 * protects.
 */
package com.company.product.services.hypervisor.interfaces;

import com.company.product.constants.CommonConstants;
import com.company.product.utils.CollectionUtils;

import java.util.Objects;
import java.util.Set;

public class LicensedUnitIdentifier {
    private CommonConstants.HvType hvType;
    private String type;
    private String identifier;
    private Set<String> protectedVids;
    private String description;

    public LicensedUnitIdentifier(CommonConstants.HvType hvType, String type, String identifier, String description, String protectedVid) {
        this.hvType = hvType;
        this.type = type;
        this.identifier = identifier;
        this.description = description;
        // The protected-vid set starts with the single vid from the constructor, and
        // addProtectedVids merges more vids into it.
        this.protectedVids = CollectionUtils.set(protectedVid);
    }

    public CommonConstants.HvType getHvType() {
        return hvType;
    }

    public String getType() {
        return type;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getDescription() {
        return description;
    }

    public Set<String> getProtectedVids() {
        return protectedVids;
    }

    public void addProtectedVids(Set<String> protectedVids) {
        this.protectedVids.addAll(protectedVids);
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Joins the hypervisor type text, type and identifier with underscores. For example, type
     * "host" and identifier "42" give the hypervisor type followed by "_host_42".
     */
    public String toUuid() {
        return hvType.toString() + "_" + type + "_" + identifier;
    }

    /**
     * Two identifiers are equal when their toUuid strings match. Description and protected vids
     * are ignored.
     */
    @Override
    public boolean equals(Object comparedObject) {
        if (this == comparedObject) {
            return true;
        }
        if (comparedObject == null || getClass() != comparedObject.getClass()) {
            return false;
        }
        LicensedUnitIdentifier otherIdentifier = (LicensedUnitIdentifier) comparedObject;
        return this.toUuid().equals(otherIdentifier.toUuid());
    }

    /**
     * Hashes the same three fields that make up toUuid. Description and protected vids are left
     * out.
     */
    @Override
    public int hashCode() {
        return Objects.hash(hvType, type, identifier);
    }
}
