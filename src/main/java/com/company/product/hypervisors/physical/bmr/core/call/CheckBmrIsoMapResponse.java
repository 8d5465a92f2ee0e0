/*
 * Result of an ISO map check, holding a RESULT of OK or FAILED together with a URL, a checksum and
 * a failure reason, with Lombok-generated getters, setters and toString.
 */
package com.company.product.hypervisors.physical.bmr.core.call;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class CheckBmrIsoMapResponse {

    private RESULT result;
    private String url;
    private String checkSum;
    private String failedReason;

    public enum RESULT {
        OK, FAILED
    }
}
