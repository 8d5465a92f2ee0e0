/*
 * Carries an exception answer as three values: the exception's class name, a message text and the
 * Java-serialized exception bytes. Each setter returns the same instance, so a sender can chain
 * them.
 */
package com.company.product.socket.sending.dto;

/**
 * An exception sent as the answer of a call, with the exception itself Java-serialized.
 */
public class MessageExceptionPart extends MessagePart {
    private String classCanonicalName;
    private String detailedMessage;
    /**
     * Stored and returned as the same array reference; the getter does not make a copy.
     */
    private byte[] exception;

    public String getClassCanonicalName() {
        return classCanonicalName;
    }

    public String getDetailedMessage() {
        return detailedMessage;
    }

    public byte[] getException() {
        return exception;
    }

    public MessageExceptionPart setClassCanonicalName(String classCanonicalName) {
        this.classCanonicalName = classCanonicalName;
        return this;
    }

    public MessageExceptionPart setDetailedMessage(String detailedMessage) {
        this.detailedMessage = detailedMessage;
        return this;
    }

    public MessageExceptionPart setException(byte[] exception) {
        this.exception = exception;
        return this;
    }
}
