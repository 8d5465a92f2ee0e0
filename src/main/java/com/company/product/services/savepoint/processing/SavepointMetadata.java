/*
 * Additional savepoint information; exposes only the HvType value from CommonConstants.
 */
package com.company.product.services.savepoint.processing;

import com.company.product.constants.CommonConstants;

public interface SavepointMetadata {

    CommonConstants.HvType getHvType();
}
