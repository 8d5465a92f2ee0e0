/*
 * Exposes the extra bytes as one raw array, read and replaced whole.
 */
package com.company.product.services.event.core.interfaces;

/**
 * An event that carries extra serialized data for its renderer.
 */
public interface CustomInfoAware {
    byte[] getCustomInfo();

    void setCustomInfo(byte[] customInfo);
}
