package com.company.product.services.multitenancy.socket.receive.dto;

/**
 * A ping carries no data, and PingHandler never reads the parameter.
 */
public class PingRequest {
    // Empty parameter of a ping request.
}
