/*
 * Carries an agent session context, a list of volume strings and a transporter flag into one call;
 * the context and list are fixed at construction, and only the flag can change afterwards.
 */
package com.company.product.services.rts.rts.core.call;

import com.company.product.services.rts.rts.core.model.AgentSessionContext;

import java.util.List;

public class AssignLettersRequest {

    private AgentSessionContext contexts;
    private List<String>        volumes;
    /**
     * Boxed, so setUseTransporter(null) can leave it null even though the constructor takes a
     * primitive, and unboxing that result into a boolean would throw.
     */
    private Boolean             useTransporter;

    public AssignLettersRequest(AgentSessionContext contexts, List<String> volumes, boolean useTransporter) {
        this.contexts = contexts;
        this.volumes = volumes;
        this.useTransporter = useTransporter;
    }

    public AgentSessionContext getContexts() {
        return contexts;
    }

    public List<String> getVolumes() {
        return volumes;
    }

    public Boolean isUseTransporter() {
        return useTransporter;
    }

    public void setUseTransporter(Boolean useTransporter) {
        this.useTransporter = useTransporter;
    }
}
