/*
 * Looks up the transporter disk image download link for the running product version in the product
 * update information. A failed signature check and an unreachable update source are each logged
 * and turned into a TransporterImageDiskException with a localized message. A missing link map or
 * a missing entry for the version also raises that exception.
 */
package com.company.product.services.transporter.core.operation;

import static com.company.product.services.i18n.Lang.get;

import com.company.product.services.home.updateCheck.SignatureNotValidException;
import com.company.product.services.home.updateCheck.UpdateCheckService;
import com.company.product.services.home.updateCheck.UpdateCheckServiceException;
import com.company.product.services.home.updateCheck.call.ProductUpdateCheckResponse;
import com.company.product.services.transporter.core.TransporterImageDiskException;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.version.VersionService;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class TransporterImageDiskOperation {

    @Autowired
    @Qualifier("AlerterTransporter")
    private Alerter alerter;

    @Autowired
    private UpdateCheckService updateCheckService;

    public ProductUpdateCheckResponse.DownloadLinkInfo getNutanixTransporterDiskFileUrl() throws TransporterImageDiskException {
        ProductUpdateCheckResponse updateCheckResponse = null;

        try {
            updateCheckResponse = updateCheckService.readProductUpdateInfo(false);
        } catch (SignatureNotValidException ex) {
            alerter.error(ex);
            throw new TransporterImageDiskException(get("services.transporter.storage.disk.download.link.digital.signature.invalid"));
        } catch (UpdateCheckServiceException nue) {
            alerter.error(nue);
            throw new TransporterImageDiskException(get("services.transporter.storage.disk.download.link.inaccessible"));
        }

        // The map is keyed by product short version, and the lookup below uses the running
        // version's short form.
        Map<String, ProductUpdateCheckResponse.DownloadLinkInfo> productVersionNutanixTransporterDiskDownloadLinkMap = updateCheckResponse.getProductVersionNutanixTransporterDiskDownloadLinkMap();
        String currentProductVersion = VersionService.getProductVersion().getShortVersion();
        // A null map or a version with no key raises the no-link exception. A key present with a
        // null value passes this check and is returned as null.
        if (productVersionNutanixTransporterDiskDownloadLinkMap == null || !productVersionNutanixTransporterDiskDownloadLinkMap.containsKey(currentProductVersion)) {
            throw new TransporterImageDiskException(get("services.transporter.storage.disk.no.download.link"));
        }

        return productVersionNutanixTransporterDiskDownloadLinkMap.get(currentProductVersion);
    }
}
