/*
 * A checked exception for live chat calls; its four constructors mirror those of Exception, taking
 * a message, a cause, both or neither.
 */
package com.company.product.api.services.util.livechat;

/**
 * Thrown by the remote API of live chat.
 */
@SuppressWarnings("serial")
public class LiveChatManagementException extends Exception {
    public LiveChatManagementException() {
    }

    public LiveChatManagementException(String message) {
        super(message);
    }

    public LiveChatManagementException(String message, Throwable cause) {
        super(message, cause);
    }

    public LiveChatManagementException(Throwable cause) {
        super(cause);
    }
}
