/*
 * Reloads one stored SharePoint site from Graph and writes back its name, URL, used size, refresh
 * time and condition. The Graph reads run first, inside a try-with-resources that closes the
 * service. Any failure there is logged and turned into a condition. The results then go to the
 * database in one gr.write step. The condition is always written, so a failed read still marks the
 * site.
 */
package com.company.product.hypervisors.office365.discovery.core.operations;

import com.company.product.hypervisors.office365.discovery.core.call.RefreshSharePointRequest;
import com.company.product.hypervisors.office365.discovery.core.exception.Office365DiscoveryServiceException;
import com.company.product.hypervisors.office365.discovery.core.model.SharePoint;
import com.company.product.hypervisors.office365.util.Office365Utils;
import com.company.product.libs.office365.services.graph.service.ExchangeGraphService;
import com.company.product.libs.office365.services.graph.service.LoggerInfo;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.settings.core.GlobalSettingsService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;
import com.microsoft.graph.models.extensions.Drive;
import com.microsoft.graph.models.extensions.Site;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Refreshes the name, address and size of a single site. A site the service no longer has is
 * NOT_FOUND; one that cannot be read is INACCESSIBLE.
 */
@Component("Office365RefreshSharePointOperation")
public class RefreshSharePointOperation extends AbstractOffice365DiscoveryOperation {

    /**
     * Its logger is the second one passed to LoggerInfo, next to the logger of the inherited
     * alerter.
     */
    @Autowired
    @Qualifier("AlerterDump")
    private Alerter alerterDump;

    public void run(RefreshSharePointRequest request) throws Office365DiscoveryServiceException {
        try {
            SharePoint sharePoint = gr.reattach(request.getSharePoint());
            LoggerInfo loggerInfo = new LoggerInfo(alerter.getLogger(), alerterDump.getLogger(), alerter.getExceptionLogger(),
                    GlobalSettingsService.isDebugMode());
            Site site = null;
            Drive drive = null;
            Hierarchical.CONDITION condition;
            // If getSite succeeds but getSiteDrive throws, site stays set. The name and URL are
            // then still updated while the condition comes from the error.
            try (ExchangeGraphService service = Office365Utils.createExchangeService(gr, sharePoint, loggerInfo)) {
                site = service.getSite(sharePoint.getGuid());
                drive = service.getSiteDrive(sharePoint.getGuid());
                condition = Hierarchical.CONDITION.NORMAL;
            } catch (Throwable t) {
                alerter.error(t);
                condition = Office365Utils.resolveCondition(t);
            }
            // These final copies exist for the lambda, because site, drive and condition are
            // reassigned above.
            Site found = site;
            Drive foundDrive = drive;
            Hierarchical.CONDITION result = condition;
            gr.write(() -> {
                // The site is reattached again inside the write step rather than reusing the copy
                // read before the Graph calls.
                SharePoint local = gr.reattach(sharePoint);
                if (found != null) {
                    // The display name wins, and the plain name is the fallback when Graph gives
                    // no display name.
                    local.setName(found.displayName != null ? found.displayName : found.name).setUrl(found.webUrl);
                }
                // Without a drive or a quota, the stored size is kept as it was.
                if (foundDrive != null && foundDrive.quota != null) {
                    local.setSize(foundDrive.quota.used);
                }
                local.setUpdated(DatetimeUtils.getCurrentDatetime()).setCondition(result);
            });
        } catch (Throwable t) {
            throw new Office365DiscoveryServiceException(t);
        }
    }
}
