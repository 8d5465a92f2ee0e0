/*
 * Base of the parts that a message writes one after another, with the two framing helpers that
 * every part uses.
 */
package com.company.product.socket.sending.dto.outgoing;

import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * A part written to the socket as blocks, each an int length and its bytes, ended by the length
 * -1.
 */
public abstract class OutgoingPart {

    public abstract void write(ObjectOutputStream out) throws IOException;

    /**
     * Only the first length bytes are sent, so a reused buffer can be passed with a shorter count.
     */
    protected static void writeBlock(ObjectOutputStream out, byte[] block, int length) throws IOException {
        out.writeInt(length);
        out.write(block, 0, length);
    }

    protected static void writeEnd(ObjectOutputStream out) throws IOException {
        out.writeInt(-1);
    }
}
