package com.company.product.socket.sending.dto.incoming;

/**
 * A part of a message read from the socket.
 */
public abstract class IncomingPart {
}
