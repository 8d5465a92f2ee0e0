/*
 * Converts between a part's whole byte array and the block array sent on the socket. Each data
 * block holds at most BLOCK_SIZE bytes.
 */
package com.company.product.socket.utils;

import com.company.product.socket.sending.dto.MessagePart;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * Splits part data into blocks behind a block holding the part type, and joins them back.
 */
public class MessagePartBlockUtils {

    public static final int BLOCK_SIZE = 64 * 1024;

    public static byte[][] toBlocks(MessagePart.BLOCK_TYPE type, byte[] data) {
        // This is ceiling division: 150000 bytes give (150000 + 65535) / 65536 = 3 data blocks,
        // and empty data gives 0, which leaves only the type block.
        int dataBlocks = (data.length + BLOCK_SIZE - 1) / BLOCK_SIZE;
        byte[][] blocks = new byte[dataBlocks + 1][];
        blocks[0] = new byte[]{(byte) type.ordinal()};
        for (int i = 0; i < dataBlocks; i++) {
            blocks[i + 1] = Arrays.copyOfRange(data, i * BLOCK_SIZE, Math.min(data.length, (i + 1) * BLOCK_SIZE));
        }
        return blocks;
    }

    /**
     * The data of the blocks after the type block.
     */
    public static byte[] fromBlocks(byte[][] blocks) {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // Starts at index 1 to skip the type block, so fromBlocks(toBlocks(t, d)) gives back the
        // bytes of d.
        for (int i = 1; i < blocks.length; i++) {
            data.write(blocks[i], 0, blocks[i].length);
        }
        return data.toByteArray();
    }
}
