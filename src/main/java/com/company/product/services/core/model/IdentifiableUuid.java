package com.company.product.services.core.model;

/**
 * Contract that defines the property identifying an object outside of this database, e.g. the
 * uuid the hypervisor gives it
 *
 */
public interface IdentifiableUuid {
	/**
	 * Returns the external uuid of an object
	 * 
	 * @return
	 */
	String getUuid();
}
