/*
 * Checked exception for automation service failures. It extends Throwable directly rather than
 * Exception, so catch (Exception) blocks do not catch it. Each constructor forwards to the
 * matching Throwable constructor.
 */
package com.company.product.services.util.expert.automation.core;

public class ExpertAutomationServiceException extends Throwable {
	public ExpertAutomationServiceException() {
	}

	public ExpertAutomationServiceException(String message) {
		super(message);
	}

	public ExpertAutomationServiceException(String message, Throwable cause) {
		super(message, cause);
	}

	public ExpertAutomationServiceException(Throwable cause) {
		super(cause);
	}

	public ExpertAutomationServiceException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}
}
