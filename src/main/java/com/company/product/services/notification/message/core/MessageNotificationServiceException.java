/*
 * Checked service exception that the message notification service uses to wrap any failure while
 * queuing, creating or sending notifications. Each constructor passes its arguments straight to
 * the base.
 */
package com.company.product.services.notification.message.core;

import com.company.product.services.core.service.GenericServiceException;

public class MessageNotificationServiceException extends GenericServiceException {

	public MessageNotificationServiceException() {
	}

	public MessageNotificationServiceException(String message) {
		super(message);
	}

	public MessageNotificationServiceException(String message, Throwable cause) {
		super(message, cause);
	}

	public MessageNotificationServiceException(Throwable cause) {
		super(cause);
	}

    
}
