/*
 * Callback that reverts data from src into dst and returns the result.
 */
package com.company.product.services.job.management.facade.security;

public interface Revertible<T, D> {
    D revert(T src, D dst);
}
