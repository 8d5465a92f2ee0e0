/*
 * Pairs two context close requests, one for an agent context and one for a disk mount context, in
 * a holder with chainable setters. Either may be left null, and toString then prints "null" for
 * it. Both fields use the raw CloseContextRequest type, so no context type is checked here.
 */
package com.company.product.services.flr.core.call;

public class ExpandCloseContextRequest {

    private CloseContextRequest agentCloseRequest;
    private CloseContextRequest diskMountCloseRequest;

    public CloseContextRequest getAgentCloseRequest() {
        return agentCloseRequest;
    }

    public CloseContextRequest getDiskMountCloseRequest() {
        return diskMountCloseRequest;
    }

    public ExpandCloseContextRequest setAgentCloseRequest(CloseContextRequest agentCloseRequest) {
        this.agentCloseRequest = agentCloseRequest;
        return this;
    }

    public ExpandCloseContextRequest setDiskMountCloseRequest(CloseContextRequest diskMountCloseRequest) {
        this.diskMountCloseRequest = diskMountCloseRequest;
        return this;
    }

    @Override
    public String toString() {
        return "ExpandCloseContextRequest(agentCloseRequest=" + this.getAgentCloseRequest() + ", diskMountCloseRequest=" + this.getDiskMountCloseRequest() + ")";
    }
}
