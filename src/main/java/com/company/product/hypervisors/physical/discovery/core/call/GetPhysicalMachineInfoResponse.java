/*
 * Immutable result pairing a vid with a size in kilobytes; both are boxed, so either may be null.
 */
package com.company.product.hypervisors.physical.discovery.core.call;

public class GetPhysicalMachineInfoResponse {
    private final String vid;
    private final Long sizeKb;

    public GetPhysicalMachineInfoResponse(String vid, Long sizeKb) {
        this.vid = vid;
        this.sizeKb = sizeKb;
    }

    public String getVid() {
        return vid;
    }

    public Long getSizeKb() {
        return sizeKb;
    }
}
