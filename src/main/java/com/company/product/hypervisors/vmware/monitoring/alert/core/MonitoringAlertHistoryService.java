/*
 * Spring service for AlertHistory records. Reads, counts, saves and removals go through
 * GenericResolver, and bulk deletion of the oldest rows goes through AlertHistoryDao. Every public
 * method catches any Throwable, errors included, and rethrows it wrapped in
 * VmwareAlertTemplateServiceException, so callers handle one checked exception type.
 */
package com.company.product.hypervisors.vmware.monitoring.alert.core;

import com.company.product.hypervisors.vmware.monitoring.alert.core.dao.AlertHistoryDao;
import com.company.product.hypervisors.vmware.monitoring.alert.core.exception.VmwareAlertTemplateServiceException;
import com.company.product.hypervisors.vmware.monitoring.alert.core.model.AlertHistory;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MonitoringAlertHistoryService {

    @Autowired
    private GenericResolver gr;
    @Autowired
    private AlertHistoryDao alertHistoryDao;

    public AlertHistory getBy(Long alertTemplateId, String sourceVid) throws VmwareAlertTemplateServiceException {
        try {
            // Attributes are passed as name/value pairs, alertId then sourceVid. The second
            // argument is Restriction.desc("id"), where the other lookups in this class pass null.
            return gr.getSingleByAttribute(AlertHistory.class, Restriction.desc("id"), "alertId", alertTemplateId, "sourceVid", sourceVid);
        } catch (Throwable th) {
            throw new VmwareAlertTemplateServiceException(th);
        }
    }

    public long count() throws VmwareAlertTemplateServiceException {
        try {
            // Only records whose dismissed attribute is false are counted, not every AlertHistory
            // row.
            return gr.getInstanceCount(AlertHistory.class, null, "dismissed", false);
        } catch (Throwable th) {
            throw new VmwareAlertTemplateServiceException(th);
        }
    }

    public int deleteOldestAlertHistory(int totalDeleting) throws VmwareAlertTemplateServiceException {
        try {
            // A request for zero short-circuits to 0 without calling the DAO. Any other value,
            // negatives included, goes to the DAO unchanged.
            return totalDeleting == 0 ? 0 : alertHistoryDao.deleteOldestAlertHistory(totalDeleting);
        } catch (Throwable th) {
            throw new VmwareAlertTemplateServiceException(th);
        }
    }

    public List<AlertHistory> save(List<AlertHistory> alertHistories) throws VmwareAlertTemplateServiceException {
        try {
            return gr.save(alertHistories);
        } catch (Throwable th) {
            throw new VmwareAlertTemplateServiceException(th);
        }
    }

    public List<AlertHistory> getHistoryToSendMail() throws VmwareAlertTemplateServiceException {
        try {
            // Matches records whose hasSentMail attribute is false, with no ordering argument.
            return gr.getMultipleByAttribute(AlertHistory.class, null, "hasSentMail", false);
        } catch (Throwable th) {
            throw new VmwareAlertTemplateServiceException(th);
        }
    }

    public int removeByAlertTemplateId(Long alertTemplateId) throws VmwareAlertTemplateServiceException {
        try {
            // Matches on alertId alone, so records for every sourceVid under that template are
            // covered. The returned int is whatever removeByAttribute reports.
            return gr.removeByAttribute(AlertHistory.class, null, "alertId", alertTemplateId);
        } catch (Throwable th) {
            throw new VmwareAlertTemplateServiceException(th);
        }
    }

}
