/*
 * Base of the part DTOs. The enum ordinal, sent as a single byte, marks each part's kind, so the
 * order of the constants matters.
 */
package com.company.product.socket.sending.dto;

/**
 * A part of a socket message. The first block of every part holds its block type, the other
 * blocks its data.
 */
public class MessagePart {

    public enum BLOCK_TYPE {
        JSON,
        FILE_INFO,
        FILE_DATA,
        EXCEPTION
    }
}
