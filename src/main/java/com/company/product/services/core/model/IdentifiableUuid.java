package com.company.product.services.core.model;

/**
 * Contract that defines the property identifying an object outside of this database, e.g. the
 * uuid the hypervisor gives it; unlike {@link Identifiable}, whose uuid is optional, the object
 * must tell it
 *
 */
public interface IdentifiableUuid extends Identifiable {
	/**
	 * Returns the external uuid of an object
	 * 
	 * @return
	 */
	String getUuid();
}
