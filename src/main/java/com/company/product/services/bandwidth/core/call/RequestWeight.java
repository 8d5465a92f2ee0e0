package com.company.product.services.bandwidth.core.call;

/**
 * This interface serves as a bandwidth request (i.e {@link AllocateRequest}) weight provider
 */
public interface RequestWeight {
    /**
     * @return integer representing weight
     */
    int getValue();
}
