/*
 * Decides whether an AD group may be removed by asking every ADGroupReferenceAware bean in the
 * Spring context whether it still references the group. initialize collects those beans after
 * startup, and run walks that collection. Before initialize has run the collection is null, so run
 * hits a NullPointerException, which its catch turns into false.
 */
package com.company.product.services.security.ad.adgroup.core.operation;

import com.company.product.services.core.initializer.PostInitialize;
import com.company.product.services.security.ad.adgroup.core.AdGroupServiceException;
import com.company.product.services.security.ad.adgroup.core.model.ADGroup;
import com.company.product.services.security.core.integration.ADGroupReferenceAware;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.SpringUtils;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

@Component
public class CanRemoveADGroupOperation {
    @Autowired
    private ApplicationContext applicationContext;
    @Autowired
    @Qualifier("AlerterUsersRoles")
    private Alerter alerter;

    private Collection<ADGroupReferenceAware> adGroupReferenceAwareBeans;

    @PostInitialize
    public void initialize() {
        adGroupReferenceAwareBeans = SpringUtils.getBeansOfType(applicationContext, ADGroupReferenceAware.class);
    }

    /**
     * Stops at the first bean that reports a reference and returns false; with no such beans, or
     * none reporting references, it returns true.
     */
    public boolean run(ADGroup adGroup) throws AdGroupServiceException {
        try {
            for (ADGroupReferenceAware adGroupReferenceAware : adGroupReferenceAwareBeans) {
                if (adGroupReferenceAware.hasReferences(adGroup)) {
                    return false;
                }
            }
            return true;
        } catch (Throwable t) {
            alerter.error(t);
            return false;
        }
    }

}
