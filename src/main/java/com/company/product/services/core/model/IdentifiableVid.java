package com.company.product.services.core.model;

/**
 * Contract that defines property to be used to identify an object internally
 * thru URLs, instead of the object's "natural" identifier
 *
 *
 */
public interface IdentifiableVid {
	/**
	 * Returns virtual id for an object
	 * 
	 * @return
	 */
	String getVid();
}
