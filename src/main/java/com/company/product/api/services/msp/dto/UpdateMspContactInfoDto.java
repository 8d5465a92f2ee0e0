/*
 * Contact fields sent on their own, with no connection or credential data, so that a contact
 * change needs no reconnect.
 */
package com.company.product.api.services.msp.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Contact details of the MSP, sent to its remote tenants.
 */
@Getter
@Setter
@Accessors(chain = true)
public class UpdateMspContactInfoDto {
    private String name;
    private String contactEmail;
    private String contactPhone;
    private String website;
}
