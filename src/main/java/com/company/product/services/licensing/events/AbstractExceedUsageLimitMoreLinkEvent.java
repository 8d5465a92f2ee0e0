/*
 * Carries usage-limit verdicts as an event, each pairing a currently protected count with the
 * count the new license allows for one VM type. It also holds an opaque custom-info byte array
 * required by CustomInfoAware. The verdict list and the byte array are kept separately:
 * setVerdicts never touches customInfo. The list field is transient, so only the byte array
 * survives Java serialization.
 */
package com.company.product.services.licensing.events;

import com.company.product.services.event.core.interfaces.CustomInfoAware;
import com.company.product.services.event.core.model.AbstractEvent;

import java.util.ArrayList;
import java.util.List;

public class AbstractExceedUsageLimitMoreLinkEvent extends AbstractEvent implements CustomInfoAware {

    public static class Verdict {
        private int currentlyProtected;
        /**
         * Boxed, so unlike currentlyProtected it can be null.
         */
        private Integer allowedByNewLicense;
        private String vmType;

        public Verdict(final int currentlyProtected, final Integer allowedByNewLicense, final String vmType) {
            this.currentlyProtected = currentlyProtected;
            this.allowedByNewLicense = allowedByNewLicense;
            this.vmType = vmType;
        }

        public int getCurrentlyProtected() {
            return currentlyProtected;
        }

        public Integer getAllowedByNewLicense() {
            return allowedByNewLicense;
        }

        public String getVmType() {
            return vmType;
        }
    }

    public static class Custom {
        private short v = 1;
        private List<Verdict> verdicts;

        public Custom(final List<Verdict> verdict) {
            // Copies the given list, so later changes to the caller's list do not reach this
            // object; a null argument makes the ArrayList constructor throw.
            this.verdicts = new ArrayList<Verdict>(verdict);
        }

        public List<Verdict> getVerdicts() {
            return verdicts;
        }
    }

    protected byte[] customInfo;
    private transient List<Verdict> verdicts = new ArrayList<Verdict>();

    public List<Verdict> getVerdicts() {
        return verdicts;
    }

    public AbstractExceedUsageLimitMoreLinkEvent setVerdicts(final List<Verdict> verdicts) {
        // Stores the caller's list itself, without copying.
        this.verdicts = verdicts;
        return this;
    }

    @Override
    public byte[] getCustomInfo() {
        return customInfo;
    }

    @Override
    public void setCustomInfo(final byte[] customInfo) {
        this.customInfo = customInfo;
    }
}
