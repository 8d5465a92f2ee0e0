package com.company.product.services.util.volatiles.integration;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.util.volatiles.VolatileObjectServiceException;
import com.company.product.services.util.volatiles.integration.call.RemoveIntegrationVolatileObjectRequest;
import com.company.product.services.util.volatiles.model.VolatileObject;

/**
 * One removal strategy for volatile objects. Implementations remove one object per call and report
 * failures as VolatileObjectServiceException.
 */
public interface VolatileObjectServiceIntegration
{
	/**
	 * The method triggers the removal of volatile object by finding service integration type corresponding to request provided.
	 *
	 * @param request call instance
	 */
	void remove(RemoveIntegrationVolatileObjectRequest request) throws VolatileObjectServiceException;

	/**
	 * Define is a given heavy item parent of volatile object
	 *
	 * @param parent heavy item
	 * @param vo volatile object
	 * @return true if parent, false otherwise
	 */
	boolean isParentOf(Identifiable parent, VolatileObject vo);

}
