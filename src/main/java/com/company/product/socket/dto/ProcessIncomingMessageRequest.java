/*
 * Immutable holder for one received message: its id, its parts in received order, and the host and
 * connection it came from. ReceivingDataFromSocketHandler builds one per message, and ProxyModule
 * uses the id to look for a waiting call.
 */
package com.company.product.socket.dto;

import com.company.product.socket.sending.dto.incoming.IncomingPart;

import java.util.List;

/**
 * A message from the peer that answers none of our calls.
 */
public class ProcessIncomingMessageRequest {
    private final String messageId;
    private final List<IncomingPart> parts;
    private final String sourceHost;
    /**
     * The thread name of the reading handler that received the message.
     */
    private final String connectionIdentifier;

    public ProcessIncomingMessageRequest(String messageId, List<IncomingPart> parts, String sourceHost, String connectionIdentifier) {
        this.messageId = messageId;
        this.parts = parts;
        this.sourceHost = sourceHost;
        this.connectionIdentifier = connectionIdentifier;
    }

    public String getMessageId() {
        return messageId;
    }

    public List<IncomingPart> getParts() {
        return parts;
    }

    public String getSourceHost() {
        return sourceHost;
    }

    public String getConnectionIdentifier() {
        return connectionIdentifier;
    }
}
