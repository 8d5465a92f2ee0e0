/*
 * Carries one event's fields for digest processing: id, name, title, description, severity, two
 * Long parameters, a job id, raw custom bytes and the time it was added. Each setter returns this,
 * so an event can be built in one chained expression.
 */
package com.company.product.services.event.mining.dto;

import com.company.product.services.event.PlatformEventConstants;

import org.joda.time.DateTime;

public class DigestEvent {

	private Long id;
	private String name;
	private String title;
	private String description;
    /**
     * This is typed as the SEVERITY enum nested in PlatformEventConstants rather than as a number.
     */
    private PlatformEventConstants.SEVERITY severity;
	/**
	 * lParam and rParam are exposed through getlParam/setlParam and getrParam/setrParam, with a
	 * lowercase letter after get and set.
	 */
	private Long lParam;
	private Long rParam;
	private Long jobId;
	/**
	 * The array reference is stored and returned as given, with no copy. Changes a caller makes
	 * through it show up in this object.
	 */
	private byte[] customInfo;
	private DateTime added;

	public Long getId() {
		return id;
	}

	public DigestEvent setId(Long id) {
		this.id = id;
		return this;
	}

	public String getName() {
		return name;
	}

	public DigestEvent setName(String name) {
		this.name = name;
		return this;
	}

	public String getTitle() {
		return title;
	}

	public DigestEvent setTitle(String title) {
		this.title = title;
		return this;
	}

	public String getDescription() {
		return description;
	}

	public DigestEvent setDescription(String description) {
		this.description = description;
		return this;
	}

	public Long getlParam() {
		return lParam;
	}

	public DigestEvent setlParam(Long lParam) {
		this.lParam = lParam;
		return this;
	}

	public Long getrParam() {
		return rParam;
	}

	public DigestEvent setrParam(Long rParam) {
		this.rParam = rParam;
		return this;
	}

	public Long getJobId() {
		return jobId;
	}

	public DigestEvent setJobId(Long jobId) {
		this.jobId = jobId;
		return this;
	}

	public byte[] getCustomInfo() {
		return customInfo;
	}

	public DigestEvent setCustomInfo(byte[] customInfo) {
		this.customInfo = customInfo;
		return this;
	}

	public DateTime getAdded() {
		return added;
	}

	public DigestEvent setAdded(DateTime added) {
		this.added = added;
		return this;
	}

    public PlatformEventConstants.SEVERITY getSeverity() {
        return severity;
    }

    public DigestEvent setSeverity(PlatformEventConstants.SEVERITY severity) {
        this.severity = severity;
        return this;
    }
}
