/*
 * Checks whether an Office 365 discovery item's tenant id and client id pair is already held by
 * another discovery item. It loads every item with the same pair, picks a result, logs it, and
 * returns the result together with the first conflicting item, if any.
 */
package com.company.product.hypervisors.office365.discovery.core.parse;

import com.company.product.hypervisors.office365.discovery.core.exception.Office365DiscoveryServiceException;
import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem;
import com.company.product.hypervisors.office365.discovery.core.services.Office365DiscoveryItemService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class Office365UniquenessDetector {

	@Autowired
	private Office365DiscoveryItemService office365DiscoveryItemService;
	
	@Autowired
	@Qualifier("AlerterDiscovery")
	private Alerter alerter;
	
	
	
	/**
	 * Example: candidates with ids 5 and 9, checked for item 5, give DUPLICATE_FOUND with item 9.
	 * Candidates with only id 5 give MATCH_FOUND with no existing item. No candidates give
	 * NOTHING_FOUND.
	 */
	public UniquenessAssessmentResult isAccountUnique(Office365DiscoveryItem di) throws Office365DiscoveryServiceException {
		try {
			UniquenessAssessmentResult.RESULT result = UniquenessAssessmentResult.RESULT.MATCH_FOUND;
			Office365DiscoveryItem existingDi = null;
			List<Office365DiscoveryItem> candidates = office365DiscoveryItemService.getByTenantIdAndClientId(di.getTenantId(), di.getClientId());
			// The labeled block lets the loop jump out at the first conflicting candidate, leaving
			// result and existingDi exactly as that candidate set them.
			fallout: {
				if (!candidates.isEmpty()) {
					for (Office365DiscoveryItem candidate : candidates) {
						// A candidate with the same id is the item being checked, so it never
						// counts as a duplicate; if it is the only candidate, the default
						// MATCH_FOUND stands.
						if (!candidate.getId().equals(di.getId())) {
							result = UniquenessAssessmentResult.RESULT.DUPLICATE_FOUND;
							existingDi = candidate;
							break fallout;
						}
					}
				} else {
					result = UniquenessAssessmentResult.RESULT.NOTHING_FOUND;
				}
			}
			
			// The result is logged on every successful call, prefixed by the discovery item.
			alerter.l7info(Options.prefixedBy(di), "office365.services.discovery.uniqueness.result", result);
					
			UniquenessAssessmentResult keyUniquenessAssessmentHolder = new UniquenessAssessmentResult(result, existingDi);
		
			return keyUniquenessAssessmentHolder;
		
		} catch (Throwable t) {
			throw new Office365DiscoveryServiceException(t);
		}
		
	}
	
}
