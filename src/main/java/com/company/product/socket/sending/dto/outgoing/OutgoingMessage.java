/*
 * Sends one message on an object stream: the id, the number of parts, then each part in its own
 * block format.
 */
package com.company.product.socket.sending.dto.outgoing;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.List;

/**
 * A message to the peer: its id, which the answer carries too, and its parts.
 */
public class OutgoingMessage {
    private String messageId;
    private List<OutgoingPart> parts;
    /**
     * Also the lock in write, so messages sent from different threads on the same stream do not
     * interleave.
     */
    private ObjectOutputStream targetStream;

    public String getMessageId() {
        return messageId;
    }

    public List<OutgoingPart> getParts() {
        return parts;
    }

    public ObjectOutputStream getTargetStream() {
        return targetStream;
    }

    public OutgoingMessage setMessageId(String messageId) {
        this.messageId = messageId;
        return this;
    }

    public OutgoingMessage setParts(List<OutgoingPart> parts) {
        this.parts = parts;
        return this;
    }

    public OutgoingMessage setTargetStream(ObjectOutputStream targetStream) {
        this.targetStream = targetStream;
        return this;
    }

    /**
     * Writes the message id, the part count and the parts, then flushes.
     */
    public void write() throws IOException {
        // The lock is held for the whole message because a reader expects the id, the count and
        // the parts back to back. Another thread writing in between would break that sequence.
        synchronized (targetStream) {
            targetStream.writeUTF(messageId);
            // The count tells the reader how many end-marked parts follow.
            targetStream.writeInt(parts.size());
            for (OutgoingPart part : parts) {
                part.write(targetStream);
            }
            targetStream.flush();
        }
    }
}
