/*
 * Input to the generate operation, built by SupportService.generateAndSend from a create request,
 * or from system defaults when the request is null. Its own setters return this as
 * GenerateSupportBundleRequest. The inherited setters chained after them return a wider type,
 * hence the cast in generateAndSend.
 */
package com.company.product.services.support.core.call;

import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.support.bundle.model.SupportBundle;

import java.io.File;

import org.joda.time.DateTime;

public class GenerateSupportBundleRequest extends AbstractRequest {
	
	private SupportBundle supportBundle;
	
	/**
	 * The attachment file and its name arrive together from the create request; both are null when
	 * there is none.
	 */
	private File attachment;
	private String attachmentName;
	
	/**
	 * Null dates mean the create request left the range unset or there was no request at all.
	 */
	private DateTime startDate;
	private DateTime endDate;
	private String timezoneId;
	
	public String getAttachmentName() {
		return attachmentName;
	}
	
	public GenerateSupportBundleRequest setAttachmentName(String attachmentName) {
		this.attachmentName = attachmentName;
		return this;
	}
	
	public File getAttachment() {
		return attachment;
	}
	
	public GenerateSupportBundleRequest setAttachment(File attachment) {
		this.attachment = attachment;
		return this;
	}
	
	public GenerateSupportBundleRequest setSupportBundle(SupportBundle supportBundle) {
		this.supportBundle = supportBundle;
		return this;
	}
	
	public SupportBundle getSupportBundle() {
		return supportBundle;
	}

	public DateTime getStartDate() {
		return startDate;
	}

	public GenerateSupportBundleRequest setStartDate(DateTime startDate) {
		this.startDate = startDate;
		return this;
	}

	public DateTime getEndDate() {
		return endDate;
	}

	public GenerateSupportBundleRequest setEndDate(DateTime endDate) {
		this.endDate = endDate;
		return this;
	}
	
	public String getTimezoneId() {
		return timezoneId;
	}
	
	public GenerateSupportBundleRequest setTimezoneId(String timezoneId) {
		this.timezoneId = timezoneId;
		return this;
	}
	

}
