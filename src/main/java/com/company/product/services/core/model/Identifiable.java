/*
 * Common view of stored objects: a numeric id assigned on save, a display name, and an optional
 * uuid whose default answers null, so only types that have one override it.
 */
package com.company.product.services.core.model;

/**
 * Contract of every persisted object that can be looked up by its numeric id and shown by its
 * name.
 */
public interface Identifiable {
	/**
	 * Returns the object's id, null until it is saved
	 * 
	 * @return
	 */
	Long getId();

	/**
	 * Returns the object's display name
	 * 
	 * @return
	 */
	String getName();

	/**
	 * Returns the object's unique id, null for objects that have none
	 * 
	 * @return
	 */
	default String getUuid() {
		return null;
	}
}
