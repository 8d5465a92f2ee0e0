/*
 * Holds the fields of one outgoing email in a mutable builder whose setters each return the same
 * instance, so a request can be assembled in a single expression. textEmail starts a plain-text
 * request from a subject and body. useHtml is the only way to set the HTML flag and the resource
 * path, and it always sets both together. Recipients, reply-to and attachments stay null until
 * their setters run.
 */
package com.company.product.services.notification.message.email.call;

import com.company.product.services.core.annotations.N;
import com.company.product.services.notification.message.email.dto.MessageAttachmentInfo;

import java.util.List;

public class SendEmailRequest {

    private String to;
    private String cc;
    private String replyTo;
    private String subject;
    private String message;
    private List<MessageAttachmentInfo> attachments;
    private boolean html;
    private String resourcePath;

    /**
     * Leaves to, cc, replyTo and attachments null and html false, so the caller must still set a
     * recipient before the request is usable.
     */
    public static SendEmailRequest textEmail(String subject, String message) {
        return new SendEmailRequest().setSubject(subject).setMessage(message);
    }

    /**
     * Nothing turns html off again, so once an instance is switched to HTML it stays HTML.
     */
    public SendEmailRequest useHtml(final @N String sourcePathForResourceEmbedding) {
        this.html = true;
        this.resourcePath=sourcePathForResourceEmbedding;
        return this;
    }

    public String getTo() {
        return to;
    }

    public SendEmailRequest setTo(String to) {
        this.to = to;
        return this;
    }

    public String getCc() {
        return cc;
    }

    public SendEmailRequest setCc(String cc) {
        this.cc = cc;
        return this;
    }

    public String getReplyTo() {
        return replyTo;
    }

    public SendEmailRequest setReplyTo(String replyTo) {
        this.replyTo = replyTo;
        return this;
    }

    public String getSubject() {
        return subject;
    }

    public SendEmailRequest setSubject(String subject) {
        this.subject = subject;
        return this;
    }

    public String getMessage() {
        return message;
    }

    public SendEmailRequest setMessage(String message) {
        this.message = message;
        return this;
    }

    public List<MessageAttachmentInfo> getAttachments() {
        return attachments;
    }

    /**
     * Keeps the caller's list reference itself, so later changes to that list show through
     * getAttachments.
     */
    public SendEmailRequest setAttachments(List<MessageAttachmentInfo> attachments) {
        this.attachments = attachments;
        return this;
    }

    public boolean isHtml() {
        return html;
    }

    public String getResourcePath() {
        return resourcePath;
    }
}
