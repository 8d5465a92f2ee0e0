/*
 * Creates failed-machine protection reports in each requested output format and emails them to a
 * recipient list. In multitenancy mode on the master tenant it loops over the enabled local and
 * remote tenants, skipping disabled ones and remote ones that are not connected. Each tenant's
 * report is built under that tenant's identity, locally through the create operation or remotely
 * through a synchronous MSP method call. Otherwise it builds reports only for the current tenant.
 * Reports that find no failed machines have their files deleted and are not sent; on failure the
 * generated files are deleted, a warning event is raised and the error is rethrown wrapped in a
 * ReportingServiceException.
 */
package com.company.product.services.reporting.core.operations.failedmachineprotection;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.reporting.ReportingManagement;
import com.company.product.api.services.reporting.call.CreateFailedMachineProtectionReportResponseDto;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.msp.msp.core.MspPreLoadService;
import com.company.product.services.msp.msp.core.call.InvokeMethodSyncRequest;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.util.TenantInfo;
import com.company.product.services.notification.message.core.MessageNotificationService;
import com.company.product.services.reporting.core.ReportingConstants;
import com.company.product.services.reporting.core.ReportingServiceException;
import com.company.product.services.reporting.core.call.CreateFailedMachineProtectionReportRequest;
import com.company.product.services.reporting.core.call.CreateFailedMachineProtectionReportResponse;
import com.company.product.services.reporting.core.events.CannotCreateProtectionCoverageReportEvent;
import com.company.product.services.reporting.core.operations.AbstractSendReportOperation;
import com.company.product.services.reporting.core.writer.dto.GeneratedReport;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component // TODO do it operation(?)
public class CreateAndSendFailedMachineProtectionReport extends AbstractSendReportOperation {

	private final MultitenancyInfoService multitenancyInfoService;
	private final CreateFailedMachineProtectionReportOperation createFailedMachineProtectionReportOperation;
	private final MspPreLoadService mspPreLoadService;


	/**
	 * The alerter and the notification service go to AbstractSendReportOperation, which supplies
	 * the alerter field and the sendReports, deleteAllFiles, getHostname, getHostIp and
	 * toGeneratedReport helpers used below.
	 */
	public CreateAndSendFailedMachineProtectionReport(
			@Qualifier("AlerterMain") Alerter alerter,
			MessageNotificationService messageNotificationService,
			MultitenancyInfoService multitenancyInfoService,
			CreateFailedMachineProtectionReportOperation createFailedMachineProtectionReportOperation,
			MspPreLoadService mspPreLoadService) {
		super(alerter, messageNotificationService);
		this.multitenancyInfoService = multitenancyInfoService;
		this.createFailedMachineProtectionReportOperation = createFailedMachineProtectionReportOperation;
		this.mspPreLoadService = mspPreLoadService;
	}


	public void run(String recipientList, DateTimeZone clientZone, List<ReportingConstants.OUTPUT_TYPE> outputFormats, // TODO use message object
			@N DateTime startDate, @N DateTime finishDate) throws ReportingServiceException {
		
		alerter.l7info("service.reporting.job.create.send.failed.machine.protection.report.request",
				clientZone, CollectionUtils.toString(outputFormats), recipientList, startDate,
				finishDate
		);
				
		runInternal(recipientList, clientZone, outputFormats, startDate, finishDate);
	}


	private void runInternal(String recipientList, DateTimeZone clientZone, List<ReportingConstants.OUTPUT_TYPE> outputFormats,
			@N DateTime startDate, @N DateTime finishDate) throws ReportingServiceException {
		// A null or empty recipient list fails before any report file is created.
		if (recipientList == null || recipientList.isEmpty()) {
			throw new ReportingServiceException(Lang.get("service.reporting.no.recipient.list")); // TODO code
		}
		
        // Only the master tenant in multitenancy mode fans out to tenants; any other caller
        // reports on its own tenant.
        if (MultitenancyInfoService.isMultitenancyModeEnabled() && isMasterTenant()) {
        	createAndSendForEachTenant(recipientList, clientZone, outputFormats, startDate, finishDate);
        } else {
        	createAndSendForCurrentTenant(recipientList, clientZone, outputFormats, startDate, finishDate);
        }
	}


	private void createAndSendForCurrentTenant(String recipientList, DateTimeZone clientZone,
			List<ReportingConstants.OUTPUT_TYPE> outputFormats, @N DateTime startDate,
			@N DateTime finishDate) throws ReportingServiceException {
		// Kept outside the loop so the catch block can reach the most recently created report.
		CreateFailedMachineProtectionReportResponse response = null;
		List<GeneratedReport> reports = new ArrayList<>();
		try {
			// One iteration == one file for single outputType
			for (ReportingConstants.OUTPUT_TYPE outputType : outputFormats) {
				response = this.createFailedMachineProtectionReportOperation
						.run(new CreateFailedMachineProtectionReportRequest(null,
								clientZone, outputType, startDate, finishDate));
				// Example: with PDF and HTML requested and a count of 0 for both, both files are
				// deleted and no mail is sent.
				if (response.getCountMapHvTypeFailedVm() > 0) { // Do not send report if NO failed machines
					reports.add(response.getReport());
				} else {
					deleteAllFiles(response.getReport());
				}
			}
			
			if (!reports.isEmpty()) { // Do not send report if NO failed machines at all
				// The single-tenant mail title names this server by host name and IP.
				String hostname = getHostname();
				String hostIp = getHostIp();
				String title = Lang.get("service.reporting.failed.pc.report.title.single.tenant", hostname, hostIp);
				sendReports(recipientList, title, reports);
			}
		} catch (ReportingServiceException e) {
			// Delete files of the last created report on failure
			if (response != null) {
				deleteAllFiles(response.getReport());
			}
			alerter.eventWarning(EventConstants.SOURCE.REPORTING, new CannotCreateProtectionCoverageReportEvent(Utils.getDescription(e)));
			// The original exception is wrapped, so its description reaches both the event and the
			// caller.
			throw new ReportingServiceException(e);
		}
	}


	private void createAndSendForEachTenant(final String recipientList, final DateTimeZone clientZone,
			List<ReportingConstants.OUTPUT_TYPE> outputTypes, @N final DateTime startDate,
			@N final DateTime finishDate) throws ReportingServiceException {

		Map<String, TenantInfo> enabledTenants = multitenancyInfoService.getEnabledLocalAndRemoteTenants();
		// Tenants are handled one after another, and an exception for one tenant stops the loop,
		// so later tenants get no report.
		for(final TenantInfo ti : enabledTenants.values()) {
			if (isTenantDisabled(ti.getIdentifier())) continue;
			if (ti.isRemoteTenant() && !mspPreLoadService.isConnected(ti.getIdentifier())) continue;
			List<GeneratedReport> reports = new ArrayList<>();
			try {
				for (ReportingConstants.OUTPUT_TYPE outputType : outputTypes) {
					// RunAsClosure.runAs runs execute() under the tenant identifier, so local
					// generation sees that tenant's data.
					CreateFailedMachineProtectionReportResponse response =
							(CreateFailedMachineProtectionReportResponse) new RunAsClosure() {
								@Override
								public <T> T execute() throws Exception {
									// The remote call passes null, the dates, the client zone
									// offset and the export type converted from the output type;
									// with a null instant Joda gives the offset at the current
									// time, in milliseconds.
									if (ti.isRemoteTenant()) {
										// TODO request string should be here passed by message. See MESSAGE_ID.CREATE_GROUP_FAILED_MACHINE_PROTECTION_REPORT
										// and MspCallRequestFactory
										InvokeMethodSyncRequest<?, ?> request = new InvokeMethodSyncRequest<>()
												.setAction(ReportingManagement.class.getSimpleName())
												.setMethodName("createGroupFailedMachineProtectionReport2")
												.setTenantUuid(ti.getIdentifier())
												.setParameters(null, startDate, finishDate,
														clientZone.getOffset(null),
														DtoHelperService.convertTo(ApiConstants.EXPORT_TYPE.class, outputType));
										CreateFailedMachineProtectionReportResponseDto dto = 
												(CreateFailedMachineProtectionReportResponseDto) mspPreLoadService.invokeMethodSync(request);
										// The remote DTO's report and HTML report are turned into
										// a local GeneratedReport so the count check and the
										// cleanup below treat both paths the same way.
										return (T) new CreateFailedMachineProtectionReportResponse(
												toGeneratedReport(outputType, dto.getReport(), dto.getHtmlReport()),
												dto.getCountMapHvTypeFailedVm()); 
									} else { // local customer tenant
										return (T) createFailedMachineProtectionReportOperation.run(
												new CreateFailedMachineProtectionReportRequest(null, clientZone,
														outputType, startDate, finishDate));
									}
								}
							}.runAs(ti.getIdentifier());

					// Same rule as for the current tenant: a zero count means the file is deleted
					// rather than mailed.
					if (response.getCountMapHvTypeFailedVm() > 0) {
						reports.add(response.getReport());
					} else {
						deleteAllFiles(response.getReport());
					}
				}

				if (!reports.isEmpty()) {
					// The multi-tenant title names the tenant, so each tenant's reports go out in
					// a separate mail.
					String title = Lang.get("service.reporting.failed.pc.report.title.multi.tenant", ti.getName());
					sendReports(recipientList, title, reports);
				}
			}catch(Throwable t) {
				for(GeneratedReport report : reports) {
					deleteAllFiles(report);
				}
				alerter.eventWarning(EventConstants.SOURCE.REPORTING, new CannotCreateProtectionCoverageReportEvent(Utils.getDescription(t)));
				throw new ReportingServiceException(t);
			}
		}
	}

	/**
	 * The protected checks wrap the static MultitenancyInfoService calls so subclasses can
	 * override them.
	 */
	protected boolean isMultiTenancyModeEnabled() {
		return MultitenancyInfoService.isMultitenancyModeEnabled();
	}

	protected boolean isMasterTenant() {
		return MultitenancyInfoService.isMasterTenant();
	}

	/**
	 * A tenant counts as disabled when MultitenancyInfoService.isEnabled returns false for its
	 * identifier.
	 */
	protected boolean isTenantDisabled(String identifier) {
		return !MultitenancyInfoService.isEnabled(identifier);
	}
	
}
