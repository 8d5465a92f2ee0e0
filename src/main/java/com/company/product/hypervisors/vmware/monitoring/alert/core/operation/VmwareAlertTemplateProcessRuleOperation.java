/*
 * Evaluates freshly collected monitoring data against VMware alert templates and records the
 * alerts that fire. For each collected entry, process loads the template and its rules, builds a
 * request and passes it to the host, VM or datastore rule service chosen by the template type. A
 * passing result becomes an AlertHistory row, and also a summary DTO when the template has mail
 * enabled. Rows are gathered across the whole batch, saved in one call at the end and announced by
 * a single triggered event. convertToAlertHistory fills each row and, when mail can go out, marks
 * it as not yet mailed.
 */
package com.company.product.hypervisors.vmware.monitoring.alert.core.operation;

import com.company.product.api.services.monitoring.alert.dto.AlertHistoryDto;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.vmware.monitoring.alert.core.MonitoringAlertHistoryService;
import com.company.product.hypervisors.vmware.monitoring.alert.core.MonitoringAlertRuleService;
import com.company.product.hypervisors.vmware.monitoring.alert.core.MonitoringAlertTemplateService;
import com.company.product.hypervisors.vmware.monitoring.alert.core.call.VmwareAlertRulesOperationRequest;
import com.company.product.hypervisors.vmware.monitoring.alert.core.call.VmwareAlertRulesOperationResponse;
import com.company.product.hypervisors.vmware.monitoring.alert.core.model.AlertHistory;
import com.company.product.hypervisors.vmware.monitoring.alert.core.model.AlertRule;
import com.company.product.hypervisors.vmware.monitoring.alert.core.model.AlertTemplate;
import com.company.product.hypervisors.vmware.monitoring.metric.core.VmwareMntConstants;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.monitoring.alert.core.events.AlertTemplateTriggeredEvent;
import com.company.product.services.monitoring.alert.core.exception.AlertTemplateServiceException;
import com.company.product.services.monitoring.alert.core.operation.collect.dto.AlertTemplateCollectedDataDto;
import com.company.product.services.monitoring.alert.core.operation.integration.AlertTemplateProcessRuleOperationIntegration;
import com.company.product.services.notification.message.email.EmailService;
import com.company.product.services.settings.core.GlobalSettingsService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class VmwareAlertTemplateProcessRuleOperation implements AlertTemplateProcessRuleOperationIntegration {

    @Qualifier("AlerterMonitoring")
    @Autowired
    private Alerter alerter;

    @Autowired
    private MonitoringAlertTemplateService monitoringAlertTemplateService;

    @Autowired
    private MonitoringAlertRuleService monitoringAlertRuleService;

    @Autowired
    private MonitoringAlertHistoryService monitoringAlertHistoryService;

    @Autowired
    private VmwareHostAlertRulesOperationService vmwareHostAlertRulesOperationService;

    @Autowired
    private VmwareVmAlertRulesOperationService vmwareVmAlertRulesOperationService;

    @Autowired
    private VmwareDatastoreAlertRulesOperationService vmwareDatastoreAlertRulesOperationService;

    @Autowired
    private EmailService emailService;

    /**
     * Any failure is rethrown as AlertTemplateServiceException, including a rule service error or
     * an unknown template type. Because the save happens after the loop, an exception on any entry
     * leaves the whole batch unsaved.
     */
    @Override
    public void process(List<AlertTemplateCollectedDataDto> collectedDataDtos)
        throws AlertTemplateServiceException {

        // Captured before the try so that both the finished and the failed debug messages can
        // report the elapsed time in whole seconds.
        DateTime startTime = DatetimeUtils.getCurrentDatetime();
        try {
            if (GlobalSettingsService.isDebugMode()) {
                alerter.l7info("monitoring.alerttemplate.service.rule.processing.start", collectedDataDtos);
            }

            // Both lists span the whole batch: alertHistories gets one row for each passing entry,
            // and alertHistoryDtos gets only the subset whose template has mail enabled.
            List<AlertHistory> alertHistories = new ArrayList<>();
            List<AlertHistoryDto> alertHistoryDtos = new ArrayList<>();

            for (AlertTemplateCollectedDataDto collectedDataDto : collectedDataDtos) {
                AlertTemplate alertTemplate = monitoringAlertTemplateService.getById(collectedDataDto.getAlertId());
                // The rules are read fresh for each entry. Their count and first element are
                // reused below for the snapshot-age check.
                List<AlertRule> rules = monitoringAlertRuleService.getListBy(alertTemplate, true);

                VmwareAlertRulesOperationRequest request = new VmwareAlertRulesOperationRequest()
                    .setAlertId(collectedDataDto.getAlertId())
                    .setSourceVid(collectedDataDto.getSourceVid())
                    .setDataMapping(collectedDataDto.getDataMapping())
                    .setCollectedDate(collectedDataDto.getCollectedDate())
                    .setRules(rules);

                // Unlike the start and finish messages, the request is logged for every entry,
                // even outside debug mode.
                alerter.l7info("monitoring.alerttemplate.log.process.value",
                    request.toString());

                VmwareAlertRulesOperationResponse response;
                // The template type picks the rule service. Each service returns the shared
                // response base type, so the cast relies on these services building a
                // VmwareAlertRulesOperationResponse. Any other template type ends the whole batch
                // with FeatureNotSupportedException.
                switch (alertTemplate.getType()) {
                    case HOST:
                        response = (VmwareAlertRulesOperationResponse) vmwareHostAlertRulesOperationService.process((request));
                        break;
                    case VM:
                        response = (VmwareAlertRulesOperationResponse) vmwareVmAlertRulesOperationService.process((request));
                        break;
                    case DATASTORE:
                        response = (VmwareAlertRulesOperationResponse) vmwareDatastoreAlertRulesOperationService.process((request));
                        break;
                    default:
                        throw new FeatureNotSupportedException("Feature not supported");
                }

                // getIsPassed is null when the template has no rules. Boolean.TRUE.equals treats
                // null, like false, as not triggered.
                if (Boolean.TRUE.equals(response.getIsPassed())) {
                    // Keep the alert history at no more than 1000 records
                    long historyCount = monitoringAlertHistoryService.count();
                    // Deletes just enough of the oldest rows to bring the count down to 999 before
                    // this entry's row is added. For example, 1000 stored rows delete 1 and 1005
                    // delete 6. Rows from this batch are saved only after the loop, so they are
                    // not part of this count.
                    if (historyCount >= 1000L) {
                        monitoringAlertHistoryService.deleteOldestAlertHistory(
                            Long.valueOf(historyCount).intValue() + 1 - 1000);
                    }

                    // A template with only the VM latest snapshot age rule keeps just its newest history entry
                    if ((rules.size() == 1)
                        && VmwareMntConstants.METRIC.VM_LATEST_SNAPSHOT_AGE.equals(rules.get(0).getCounterType())) {
                        // Removal is by template id, so rows for every source of this template are
                        // cleared, not only rows for this entry's source.
                        monitoringAlertHistoryService.removeByAlertTemplateId(alertTemplate.getId());
                    }

                    // The source is looked up by the collected source vid, and only its name is
                    // copied into the row.
                    Identifiable source = monitoringAlertTemplateService.getAlertTemplateSource(collectedDataDto.getSourceVid());
                    AlertHistory alertHistory = convertToAlertHistory(collectedDataDto, alertTemplate, source.getName());
                    alertHistories.add(alertHistory);

                    // The DTO copies the row's name, source name and trigger time for the
                    // triggered event. Unlike in convertToAlertHistory, this check does not look
                    // at the email address or at whether email is configured.
                    if (alertTemplate.isSentMail()) {
                        AlertHistoryDto historyDto = new AlertHistoryDto()
                            .setAlertVid(InventoryTypeService.toVid(alertTemplate))
                            .setName(alertHistory.getName())
                            .setSourceName(alertHistory.getSourceName())
                            .setTriggered(alertHistory.getTriggered());
                        alertHistoryDtos.add(historyDto);
                    }
                }
            }

            // Nothing is saved or announced when no entry passed. The event is raised only when at
            // least one passing template has mail enabled, and it carries all such DTOs at once,
            // tagged with the VMware hypervisor type.
            if (!alertHistories.isEmpty()) {
                monitoringAlertHistoryService.save(alertHistories);
                if (!alertHistoryDtos.isEmpty()) {
                    alerter.eventInfo(EventConstants.SOURCE.MONITORING,
                        new AlertTemplateTriggeredEvent(alertHistoryDtos, CommonConstants.HvType.VMWARE));
                }
            }

            if (GlobalSettingsService.isDebugMode()) {
                alerter.l7info("monitoring.alerttemplate.service.rule.processing.finished",
                    Seconds.secondsBetween(startTime, DatetimeUtils.getCurrentDatetime()).getSeconds());
            }
        } catch (Throwable t) {
            // Error details and elapsed time are logged only in debug mode, but the throwable is
            // wrapped and rethrown either way.
            if (GlobalSettingsService.isDebugMode()) {
                alerter.error(t);
                alerter.l7info("monitoring.alerttemplate.service.rule.processing.failed",
                    Seconds.secondsBetween(startTime, DatetimeUtils.getCurrentDatetime()).getSeconds());
            }
            throw new AlertTemplateServiceException(t);
        }
    }

    /**
     * Builds an undismissed history row from the template's name, description and severity plus
     * the collected source. The severity is converted through DtoHelperService, and triggered is
     * the collection date, not the processing time.
     */
    private AlertHistory convertToAlertHistory(AlertTemplateCollectedDataDto collectedDataDto,
        AlertTemplate alertTemplate, String sourceName) {

        AlertHistory alertHistory = new AlertHistory()
            .setName(alertTemplate.getName())
            .setAlertId(collectedDataDto.getAlertId())
            .setDescription(alertTemplate.getDescription())
            .setSeverity(DtoHelperService.convertTo(AlertHistory.SEVERITY_TYPE.class, alertTemplate.getSeverity()))
            .setSourceVid(collectedDataDto.getSourceVid())
            .setSourceName(sourceName)
            .setTriggered(collectedDataDto.getCollectedDate())
            .setDismissed(false);

        // The mail fields are set only when the template wants mail, has an address and the email
        // service is configured; otherwise neither field is set here. hasSentMail false is the
        // state that VmwareAlertTemplateTriggeredSendEmailOperation flips to true once it has
        // gathered the address.
        if (alertTemplate.isSentMail() && alertTemplate.getEmailAddress() != null && emailService.isConfigured()) {
            alertHistory.setHasSentMail(false)
                .setEmailAddress(alertTemplate.getEmailAddress());
        }

        return alertHistory;
    }
}
