/*
 * Reports a test email as a success flag, an error text and the SMTP log; the all-args constructor
 * takes them in that order.
 */
package com.company.product.api.services.notification.message.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Outcome of a test email, with the SMTP conversation.
 */
@Getter
@Setter
@Accessors(chain = true)
@NoArgsConstructor
@AllArgsConstructor
public class SendTestEmailReply {
    private boolean success;
    private String errorText;
    private String log;
}
