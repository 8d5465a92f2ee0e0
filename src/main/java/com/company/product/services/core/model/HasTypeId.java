package com.company.product.services.core.model;

/**
 * Contract of the inventory type constants: a name and the numeric uuid derived from it
 *
 */
public interface HasTypeId {
	/**
	 * Numeric id of the type, stored beside item ids (e.g. as an event's right parameter)
	 * 
	 * @return
	 */
	Long getTypeUuid();

	/**
	 * Name of the type as used in vids
	 * 
	 * @return
	 */
	String getTypeName();

	/**
	 * Value of the type as stored and compared (e.g. in locks)
	 * 
	 * @return
	 */
	String getValue();
}
