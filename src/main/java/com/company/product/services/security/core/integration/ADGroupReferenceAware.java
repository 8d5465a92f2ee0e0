/*
 * Declares one check of whether anything still refers to a given AD group, which may fail with a
 * GenericServiceException.
 */
package com.company.product.services.security.core.integration;

import com.company.product.services.core.service.GenericServiceException;
import com.company.product.services.security.ad.adgroup.core.model.ADGroup;

public interface ADGroupReferenceAware {
	boolean hasReferences(ADGroup adGroup) throws GenericServiceException;
}
