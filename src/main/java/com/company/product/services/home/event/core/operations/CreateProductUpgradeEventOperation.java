/*
 * Builds a ProductUpgradeEvent describing the upgrade the product has just gone through. run
 * refuses to proceed unless VersionService reports the product as updated. It then records the
 * previous and current versions, attaches license details when an active license exists, and
 * classifies the maintenance end date from the licensing service's maintenance mode. Any failure
 * is rethrown as CallHomeEventServiceException.
 */
package com.company.product.services.home.event.core.operations;

import com.company.product.api.licensing.model.ProductLicense;
import com.company.product.api.support.eventBundle.ProductEvent;
import com.company.product.api.support.eventBundle.events.LicenseInfo;
import com.company.product.api.support.eventBundle.events.ProductUpgradeEvent;
import com.company.product.services.home.event.core.CallHomeEventServiceException;
import com.company.product.services.i18n.Lang;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.licensing.core.call.LicenseInfoResponse;
import com.company.product.services.licensing.license.LicenseService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.version.VersionService;
import com.company.product.services.util.version.model.ProductVersion;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class CreateProductUpgradeEventOperation {

    @Autowired
    private LicensingService licensingService;

    @Autowired
    private LicenseService licenseService;

    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    public ProductEvent run() throws CallHomeEventServiceException {
        try {

            // The exception thrown here is caught by the catch below and wrapped again in a new
            // CallHomeEventServiceException.
            if (!VersionService.isProductUpdated()) {
                throw new CallHomeEventServiceException(
                        Lang.get("services.call.home.event.wrong.version.state")
                );
            }

            // prepare product version information info
            ProductVersion currentVersion = VersionService.getProductVersion();

            ProductUpgradeEvent e = new ProductUpgradeEvent()
                    .setPreviousVersion(
                            VersionService.getPreviousProductVersion()
                    )
                    .setCurrentVersion(
                            currentVersion.getVersion()
                    );


            // License info is fetched once and used both for the license details and for the
            // maintenance fields below.
            LicenseInfoResponse licenseInfoResponse = licensingService.getLicenseInfo();

            ProductLicense activeLicense = licenseService.getActiveProductLicense();
            // License details are attached only when an active license exists. Type and purpose
            // come from the licensing service response; uuid and owner name come from the active
            // license. The LicenseInfo is set on the event before it is filled, and the same
            // object is then populated.
            if (activeLicense != null) {
                LicenseInfo licenseInfo = new LicenseInfo();
                e.setLicenseInfo(licenseInfo);

                licenseInfo
                        .setType(licenseInfoResponse.getType())
                        .setPurpose(licenseInfoResponse.getPurpose())
                        .setUuid(activeLicense.getUuid())
                        .setOwnerName(activeLicense.getOwnerName());
            }

            // ABSENT is kept when the maintenance mode is null. NONE maps to NONE, PER_LICENSE to
            // ACTUAL, PER_VERSION to CALCULATED, and any other mode to UNKNOWN.
            ProductUpgradeEvent.MAINTENANCE_END_DATE_TYPE medType = ProductUpgradeEvent.MAINTENANCE_END_DATE_TYPE.ABSENT;
            if (licenseInfoResponse.getMaintenanceMode() != null) {
                switch (licenseInfoResponse.getMaintenanceMode()) {
                    case NONE:
                        medType = ProductUpgradeEvent.MAINTENANCE_END_DATE_TYPE.NONE;
                        break;
                    case PER_LICENSE:
                        medType = ProductUpgradeEvent.MAINTENANCE_END_DATE_TYPE.ACTUAL;
                        break;
                    case PER_VERSION:
                        medType = ProductUpgradeEvent.MAINTENANCE_END_DATE_TYPE.CALCULATED;
                        break;
                    default:
                        medType = ProductUpgradeEvent.MAINTENANCE_END_DATE_TYPE.UNKNOWN;
                }
            }
            // The end date is copied as returned whatever type was chosen, so even a null mode
            // carries whatever date the response holds.
            e.setMaintenanceEndDate(licenseInfoResponse.getMaintenanceEndDate())
                    .setMaintenanceEndDateType(medType);

            return e;

        } catch (Throwable t) {
            throw new CallHomeEventServiceException(t);
        }
    }
}
