/*
 * Writes a part already held in memory as OutgoingPart's length-prefixed blocks, followed by the
 * end marker.
 */
package com.company.product.socket.sending.dto.outgoing;

import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * A part held in memory as blocks; null blocks make an empty part, the answer of a call without
 * a result.
 */
public class OutgoingObject extends OutgoingPart {
    private final byte[][] blocks;

    public OutgoingObject(byte[][] blocks) {
        this.blocks = blocks;
    }

    public byte[][] getBlocks() {
        return blocks;
    }

    @Override
    public void write(ObjectOutputStream out) throws IOException {
        // With null blocks only the -1 marker goes out, so the reader sees a part with no blocks
        // at all, not even a type block.
        if (blocks != null) {
            for (byte[] block : blocks) {
                writeBlock(out, block, block.length);
            }
        }
        writeEnd(out);
    }
}
