/*
 * Wraps the MSP's own details in a nested object, on top of the connection response fields
 * inherited from AbstractConnectionResponse.
 */
package com.company.product.api.services.multitenancy.remotetenant.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Answer of the MSP with its own details, for the remote tenant to keep.
 */
@Getter
@Setter
@Accessors(chain = true)
public class GetMspInfoResponse extends AbstractConnectionResponse {
    /**
     * The MSP as a remote tenant stores it.
     */
    @Getter
    @Setter
    @Accessors(chain = true)
    public static class MspDetails {
        private String name;
        private String uuid;
        private String stUuid;
        /**
         * Integer rather than int, so a missing port stays null instead of 0.
         */
        private Integer listeningPort;
        private String contactEmail;
        private String contactPhone;
        private String website;
    }

    /**
     * Null until set, so a caller reading the details checks it first.
     */
    private MspDetails mspInfo;
}
