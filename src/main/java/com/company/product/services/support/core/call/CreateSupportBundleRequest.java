/*
 * Mutable options for creating a support bundle. Every setter returns this, so calls can be
 * chained; async behaviour is inherited from AsyncSupportedRequest. The collection scopes default
 * to NONE and collectSupportOption defaults to ALL. manageSupportBundleOperation.create receives
 * the whole request. SupportService.generateAndSend forwards only the date range, timezone and
 * attachment fields, plus the inherited silent, initiator, error-target and skip-on-lock flags, to
 * generation.
 */
package com.company.product.services.support.core.call;

import com.company.product.services.core.request.AsyncSupportedRequest;
import com.company.product.services.support.bundle.model.SupportBundle;

import java.io.File;

import org.joda.time.DateTime;

public class CreateSupportBundleRequest extends AsyncSupportedRequest {
	
	/**
	 * The database, log, subsystem and repository-metadata scopes can each be NONE, the current
	 * tenant or all tenants.
	 */
	public enum DATABASE_COLLECTION_TARGET {
		NONE, CURRENT_TENANT, ALL_TENANTS, 
	}
	
	public enum LOG_COLLECTION_TARGET {
		NONE, CURRENT_TENANT, ALL_TENANTS, 
	}

	public enum SUBSYSTEM_COLLECTION_TARGET {
		NONE, CURRENT_TENANT, ALL_TENANTS, 
	}

	public enum REPOSITORY_METADATA_COLLECTION_TARGET {
		NONE, CURRENT_TENANT, ALL_TENANTS, 
	}

	/**
	 * System info has no tenant split: it is either NONE or ALL.
	 */
	public enum SYSTEM_INFO_COLLECTION_TARGET {
		NONE, ALL, 
	}
	
	private String description;
	private String backEmail;
	/**
	 * Has no default, so it stays null unless set.
	 */
	private SupportBundle.TARGET target;
	private String targetEmail;
	private String apiClientInfo;
	/**
	 * Each scope starts at NONE, so a request that sets none of them asks for none of these areas.
	 */
	private DATABASE_COLLECTION_TARGET databaseCollectionTarget = DATABASE_COLLECTION_TARGET.NONE;
	private LOG_COLLECTION_TARGET logCollectionTarget = LOG_COLLECTION_TARGET.NONE;
	private SUBSYSTEM_COLLECTION_TARGET subsystemCollectionTarget = SUBSYSTEM_COLLECTION_TARGET.NONE;
	private REPOSITORY_METADATA_COLLECTION_TARGET repositoryMetadataCollectionTarget = REPOSITORY_METADATA_COLLECTION_TARGET.NONE;
	private SYSTEM_INFO_COLLECTION_TARGET systemInfoCollectionTarget = SYSTEM_INFO_COLLECTION_TARGET.NONE;
	/**
	 * Starts at ALL, unlike the scope fields above.
	 */
	private SupportBundle.COLLECT_SUPPORT_OPTION collectSupportOption = SupportBundle.COLLECT_SUPPORT_OPTION.ALL;
	/**
	 * Both bounds may be null; generateAndSend forwards them to the generate request unchanged.
	 */
	private DateTime startDate;
	private DateTime endDate;
	private String timezoneId;
	/**
	 * The file and its name are forwarded as a pair to the generate request; neither is checked
	 * here.
	 */
	private File attachment;
	private String attachmentName;
	
	public String getAttachmentName() {
		return attachmentName;
	}

	public CreateSupportBundleRequest setAttachmentName(String attachmentName) {
		this.attachmentName = attachmentName;
		return this;
	}

	public File getAttachment() {
		return attachment;
	}

	public CreateSupportBundleRequest setAttachment(File attachment) {
		this.attachment = attachment;
		return this;
	}

	public String getTargetEmail() {
		return targetEmail;
	}

	/**
	 * Stored only; generateAndSend does not forward it to generation or sending.
	 */
	public CreateSupportBundleRequest setTargetEmail(String targetEmail) {
		this.targetEmail = targetEmail;
		return this;
	}

	public DATABASE_COLLECTION_TARGET getDatabaseCollectionTarget() {
		return databaseCollectionTarget;
	}

	public CreateSupportBundleRequest setDatabaseCollectionTarget(DATABASE_COLLECTION_TARGET databaseCollectionTarget) {
		this.databaseCollectionTarget = databaseCollectionTarget;
		return this;
	}

	public LOG_COLLECTION_TARGET getLogCollectionTarget() {
		return logCollectionTarget;
	}

	public CreateSupportBundleRequest setLogCollectionTarget(LOG_COLLECTION_TARGET logCollectionTarget) {
		this.logCollectionTarget = logCollectionTarget;
		return this;
	}

	public SUBSYSTEM_COLLECTION_TARGET getSubsystemCollectionTarget() {
		return subsystemCollectionTarget;
	}

	public CreateSupportBundleRequest setSubsystemCollectionTarget(SUBSYSTEM_COLLECTION_TARGET subsystemCollectionTarget) {
		this.subsystemCollectionTarget = subsystemCollectionTarget;
		return this;
	}

	public REPOSITORY_METADATA_COLLECTION_TARGET getRepositoryMetadataCollectionTarget() {
		return repositoryMetadataCollectionTarget;
	}

	public CreateSupportBundleRequest setRepositoryMetadataCollectionTarget(REPOSITORY_METADATA_COLLECTION_TARGET repositoryMetadataCollectionTarget) {
		this.repositoryMetadataCollectionTarget = repositoryMetadataCollectionTarget;
		return this;
	}

	public SYSTEM_INFO_COLLECTION_TARGET getSystemInfoCollectionTarget() {
		return systemInfoCollectionTarget;
	}

	public CreateSupportBundleRequest setSystemInfoCollectionTarget(SYSTEM_INFO_COLLECTION_TARGET systemInfoCollectionTarget) {
		this.systemInfoCollectionTarget = systemInfoCollectionTarget;
		return this;
	}

	public String getDescription() {
		return description;
	}
	
	/**
	 * The description, back email and API client info reach only the create operation, which
	 * receives the whole request; none of them is copied into the generate request.
	 */
	public CreateSupportBundleRequest setDescription(String description) {
		this.description = description;
		return this;
	}
	
	public String getBackEmail() {
		return backEmail;
	}
	
	public CreateSupportBundleRequest setBackEmail(String backEmail) {
		this.backEmail = backEmail;
		return this;
	}
	
	public SupportBundle.TARGET getTarget() {
		return target;
	}
	
	public CreateSupportBundleRequest setTarget(SupportBundle.TARGET target) {
		this.target = target;
		return this;
	}
	
	public String getApiClientInfo() {
		return apiClientInfo;
	}
	
	public CreateSupportBundleRequest setApiClientInfo(String apiClientInfo) {
		this.apiClientInfo = apiClientInfo;
		return this;
	}
	
	public SupportBundle.COLLECT_SUPPORT_OPTION getCollectSupportOption() {
		return collectSupportOption;
	}
	
	/**
	 * A null argument overwrites the ALL default, because the setter does no check.
	 */
	public CreateSupportBundleRequest setCollectSupportOption(SupportBundle.COLLECT_SUPPORT_OPTION collectSupportOption) {
		this.collectSupportOption = collectSupportOption;
		return this;
	}

	public DateTime getStartDate() {
		return startDate;
	}

	public CreateSupportBundleRequest setStartDate(DateTime startDate) {
		this.startDate = startDate;
		return this;
	}

	public DateTime getEndDate() {
		return endDate;
	}

	public CreateSupportBundleRequest setEndDate(DateTime endDate) {
		this.endDate = endDate;
		return this;
	}
	
	public String getTimezoneId() {
		return timezoneId;
	}
	
	/**
	 * Stored as a plain string with no validation, so an unknown id passes to generation
	 * unchanged.
	 */
	public CreateSupportBundleRequest setTimezoneId(String timezoneId) {
		this.timezoneId = timezoneId;
		return this;
	}

}
