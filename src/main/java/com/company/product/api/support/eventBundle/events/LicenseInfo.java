/*
 * License snapshot attached to events, a separate class from the registration bundle's LicenseInfo
 * that shares its simple name; every field stays null unless set.
 */
package com.company.product.api.support.eventBundle.events;

import com.company.product.api.licensing.LicensingConstants;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The license installed when an event happened.
 */
@Getter
@Setter
@Accessors(chain = true)
public class LicenseInfo {
    private LicensingConstants.TYPE type;
    private LicensingConstants.PURPOSE purpose;
    private String uuid;
    private String ownerName;
}
