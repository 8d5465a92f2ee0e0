/*
 * Plain stand-in for the product qualified lead (in-product promotion) service. It is an
 * advertising service, which is not rebuilt here: it takes part in the tenant lifecycle and shows
 * no promotions.
 */
package com.company.product.services.home.pql.core;

import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;

import org.springframework.stereotype.Service;

/**
 * Stand-in for the in-product promotion service; it shows no promotions.
 */
@Service
public class ProductQualifiedLeadService implements TenantLifecycleAware {
}
