package com.company.product.hypervisors.vcloud.discovery.core.parse;

import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDirector;
import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDiscoveryItem;
import com.company.product.hypervisors.vcloud.discovery.core.parse.UniquenessAssessmentResult.RESULT;
import com.company.product.hypervisors.vcloud.discovery.core.services.VcloudDirectorService;
import com.company.product.hypervisors.vcloud.discovery.core.services.exception.VcloudDirectorServiceException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class VcloudUniquenessDetector {

	@Autowired
	@Qualifier("AlerterDiscovery")
	private Alerter alerter;
	
	@Autowired
	private VcloudDirectorService vcloudDirectorService;
	

	/**
	 * Checks whether a vCloud Director with the discovery item's name is already known.
	 * 
	 * Returns MATCH_FOUND if it belongs to the same discovery item, DUPLICATE_FOUND
	 * (together with the existing discovery item) if it belongs to another one,
	 * and NOTHING_FOUND otherwise.
	 */
	@Transactional(readOnly = true, rollbackFor=Throwable.class)
	public UniquenessAssessmentResult isVcloudUnique(VcloudDiscoveryItem di) throws VcloudDirectorServiceException {
		
		// Stays NOTHING_FOUND when no director has this name.
		RESULT result = RESULT.NOTHING_FOUND;
		// Stays null unless a duplicate is found.
		VcloudDiscoveryItem existingDi = null;
		
		/**
		 * Matching against existing discovery items is done
		 * on the vCloud name alone.
		 */
		VcloudDirector candidate = vcloudDirectorService.getByName(di.getName());
		
		if (candidate != null) {
			
			if (di.sharesSameDiscoveryItem(candidate)) {
				/**
				 * Who cares, they are the same
				 */
				result = RESULT.MATCH_FOUND;
			}
			else {
				
				/**
				 * Same name but a different discovery item: warn and
				 * report the existing discovery item as a resolution hint.
				 */
				
				result = RESULT.DUPLICATE_FOUND;
				
				// The director already belongs to another discovery item, and that item's name
				// goes into the warning.
				VcloudDiscoveryItem alienDi = candidate.getDiscoveryItem();
				
				alerter.l7warn(Options.prefixedBy(di), 
							   "vcloud.services.uniqueness.not.unique1", 
							   di.getName(), 
							   alienDi.getName());
				
				// Returned so the caller can see which discovery item already owns the name.
				existingDi = alienDi;
			}
		}
		
		// Logged for all three outcomes, not only for duplicates.
		alerter.l7info(Options.prefixedBy(di), 
					   "vcloud.services.discovery.uniqueness.result", 
					   result);
		
		return new UniquenessAssessmentResult(result, existingDi);
	}
}
