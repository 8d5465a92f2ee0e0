/*
 * Event recorded after an upgrade, carrying the previous and current version strings and the
 * license installed at that time.
 */
package com.company.product.api.support.eventBundle.events;

import com.company.product.api.support.eventBundle.ProductEvent;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The product was upgraded: from and to which version, with the license and its maintenance end.
 */
@Getter
@Setter
@Accessors(chain = true)
public class ProductUpgradeEvent extends ProductEvent {

    public enum MAINTENANCE_END_DATE_TYPE {
        ABSENT, NONE, ACTUAL, CALCULATED, UNKNOWN
    }

    private String previousVersion;
    private String currentVersion;
    private LicenseInfo licenseInfo;
    /**
     * A boxed Long that stays null unless set. maintenanceEndDateType tells how to read it, and
     * this class fixes no unit for it.
     */
    private Long maintenanceEndDate;
    private MAINTENANCE_END_DATE_TYPE maintenanceEndDateType;
}
