/*
 * Contract with one method that takes a name string and returns a resolved name string.
 */
package com.company.product.services.i18n;

public interface IconParametersResolver {
    String resolveName(String nameTo);
}
