/*
 * Root object of an event bundle. The deployment UUID and the license enums identify the
 * installation, and events holds instances of ProductEvent subclasses. Because of the wildcard
 * type, setEvents accepts a List<ProductUpgradeEvent> directly, and getEvents yields elements read
 * as ProductEvent.
 */
package com.company.product.api.support.eventBundle;

import com.company.product.api.licensing.LicensingConstants;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Content of an event bundle: this installation, its license and the events.
 */
@Getter
@Setter
@Accessors(chain = true)
public class EventBundleMetadata {
    private String uuid;
    private Integer version;
    private String description;
    private String deploymentUuid;
    private String localIpList;
    private LicensingConstants.TYPE licenseType;
    private LicensingConstants.PURPOSE licensePurpose;
    private LicensingConstants.VENDOR licenseVendor;
    private List<? extends ProductEvent> events;
}
