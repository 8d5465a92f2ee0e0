/*
 * Checks one OneDrive against the drive its owner has now and records the result. The Graph call
 * runs first, and its outcome is reduced to a drive and a condition. Both are then copied into
 * final locals so the gr.write lambda can use them. Sizes are copied only when the condition is
 * NORMAL, and the update time and condition are always set.
 */
package com.company.product.hypervisors.office365.discovery.core.operations;

import com.company.product.hypervisors.office365.discovery.core.call.RefreshOneDriveRequest;
import com.company.product.hypervisors.office365.discovery.core.exception.Office365DiscoveryServiceException;
import com.company.product.hypervisors.office365.discovery.core.model.OneDrive;
import com.company.product.hypervisors.office365.util.Office365Utils;
import com.company.product.libs.office365.services.graph.service.ExchangeGraphService;
import com.company.product.libs.office365.services.graph.service.LoggerInfo;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.settings.core.GlobalSettingsService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;
import com.microsoft.graph.models.extensions.Drive;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Refreshes the sizes of a single OneDrive. A drive its owner no longer has is NOT_FOUND; one that
 * cannot be read is INACCESSIBLE.
 */
@Component("Office365RefreshOneDriveOperation")
public class RefreshOneDriveOperation extends AbstractOffice365DiscoveryOperation {

    @Autowired
    @Qualifier("AlerterDump")
    private Alerter alerterDump;

    public void run(RefreshOneDriveRequest request) throws Office365DiscoveryServiceException {
        try {
            OneDrive oneDrive = gr.reattach(request.getOneDrive());
            LoggerInfo loggerInfo = new LoggerInfo(alerter.getLogger(), alerterDump.getLogger(), alerter.getExceptionLogger(),
                    GlobalSettingsService.isDebugMode());
            Drive drive;
            Hierarchical.CONDITION condition;
            try (ExchangeGraphService service = Office365Utils.createExchangeService(gr, oneDrive, loggerInfo)) {
                drive = service.getUserDrive(oneDrive.getOwnerGuid());
                // The owner's current drive must have the same id as the stored guid. If the owner
                // now has a different drive, or none, the stored drive is NOT_FOUND.
                condition = drive != null && drive.id.equals(oneDrive.getGuid()) ? Hierarchical.CONDITION.NORMAL : Hierarchical.CONDITION.NOT_FOUND;
            } catch (Throwable t) {
                alerter.error(t);
                drive = null;
                // Any failure, including one from creating the service, leaves the drive null and
                // takes its condition from the exception.
                condition = Office365Utils.resolveCondition(t);
            }
            // These copies exist because drive and condition are assigned in more than one branch,
            // so they are not effectively final and cannot be captured by the lambda directly.
            Drive found = drive;
            Hierarchical.CONDITION result = condition;
            gr.write(() -> {
                OneDrive local = gr.reattach(oneDrive);
                // When quota is null, the earlier sizes stay in place while the condition still
                // becomes NORMAL.
                if (result == Hierarchical.CONDITION.NORMAL && found.quota != null) {
                    local.setUsedSize(found.quota.used).setSize(found.quota.total);
                }
                local.setUpdated(DatetimeUtils.getCurrentDatetime()).setCondition(result);
            });
        } catch (Throwable t) {
            // Any failure in reattaching or writing is wrapped, so the caller sees only
            // Office365DiscoveryServiceException.
            throw new Office365DiscoveryServiceException(t);
        }
    }
}
