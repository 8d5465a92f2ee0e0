/*
 * Hands path creation entirely to PathService and returns its response. run has no try/catch,
 * unlike its sibling operations, so unchecked exceptions from PathService pass through without
 * being wrapped.
 */
package com.company.product.hypervisors.hyperv.discovery.core.operations;

import com.company.product.hypervisors.hyperv.discovery.core.call.CreatePathRequest;
import com.company.product.hypervisors.hyperv.discovery.core.call.CreatePathResponse;
import com.company.product.hypervisors.hyperv.discovery.core.exception.HypervDiscoveryServiceException;
import com.company.product.hypervisors.hyperv.discovery.core.services.PathService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("HypervCreatePathOperation")
public class CreatePathOperation extends AbstractHypervDiscoveryOperation {

	@Autowired
	private PathService pathService;

	public CreatePathResponse run(CreatePathRequest request) throws HypervDiscoveryServiceException {
		return pathService.createPath(request);
	}

}
