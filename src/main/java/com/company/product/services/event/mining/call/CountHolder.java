/*
 * Holds three alarm counts by severity. Each starts at zero, so an unset one reads 0 rather than
 * null. Each setter returns the holder so calls can be chained.
 */
package com.company.product.services.event.mining.call;

/**
 * Numbers of undismissed alarms by severity.
 */
public class CountHolder {
	private Long error = 0L;
	private Long warning = 0L;
	private Long info = 0L;

	public Long getError() {
		return error;
	}

	public CountHolder setError(Long error) {
		this.error = error;
		return this;
	}

	public Long getWarning() {
		return warning;
	}

	public CountHolder setWarning(Long warning) {
		this.warning = warning;
		return this;
	}

	public Long getInfo() {
		return info;
	}

	public CountHolder setInfo(Long info) {
		this.info = info;
		return this;
	}
}
