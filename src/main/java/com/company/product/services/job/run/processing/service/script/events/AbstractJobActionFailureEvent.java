/*
 * Base for job action failure events that keep a reason and captured error output twice: as a
 * Custom object and as the byte form exposed through CustomInfoAware. Subclasses fill both in
 * their constructors.
 */
package com.company.product.services.job.run.processing.service.script.events;

import com.company.product.services.event.core.interfaces.CustomInfoAware;
import com.company.product.services.event.core.model.AbstractJobEvent;

public abstract class AbstractJobActionFailureEvent extends AbstractJobEvent implements CustomInfoAware {

    protected byte[] customInfo;

    /**
     * Marked transient, so default Java serialization skips it; customInfo carries the same data
     * as bytes.
     */
    protected transient Custom customInfoHolder;

    public static class Custom {

        @SuppressWarnings("unused")
        private short v = 1;

        private String reason;

        private String systemErr;

        public Custom(String reason, String systemErr) {

            this.reason = reason;
            this.systemErr = systemErr;
        }

        public String getReason() {
            return reason;
        }

        public String getSystemErr() {
            return systemErr;
        }
    }

    public Custom getCustomInfoHolder() {
        return customInfoHolder;
    }

    public byte[] getCustomInfo() {
        return customInfo;
    }

    public void setCustomInfo(byte[] customInfo) {
        this.customInfo = customInfo;
    }
}
