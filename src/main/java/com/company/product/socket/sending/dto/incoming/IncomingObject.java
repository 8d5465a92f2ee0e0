/*
 * Wraps the blocks of a received in-memory part, whose first block's first byte names its type.
 */
package com.company.product.socket.sending.dto.incoming;

import com.company.product.socket.sending.dto.MessagePart;

/**
 * A part read into memory, with its type block first. An empty part has no blocks.
 */
public class IncomingObject extends IncomingPart {
    private final byte[][] data;

    public IncomingObject(byte[][] data) {
        this.data = data;
    }

    /**
     * Null for an empty part.
     */
    public MessagePart.BLOCK_TYPE getBlockType() {
        // The byte is used as an index into values(), so a type block holding 1 maps back to
        // FILE_INFO.
        return data.length == 0 ? null : MessagePart.BLOCK_TYPE.values()[data[0][0]];
    }

    public byte[][] getData() {
        return data;
    }
}
