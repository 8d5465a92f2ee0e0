/*
 * Immutable name and value pair of a directory object property. Jackson builds it from the
 * script's JSON fields "name" and "value" through the annotated constructor.
 */
package com.company.product.services.rts.msad.core.model;

import com.company.product.api.plugin.features.olr.msad.model.Property;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One property of an AD object as the agent script reports it. toProperty converts it to the
 * plugin's Property.
 */
public class MsAdProperty {
	private final String name;
	private final String value;

	@JsonCreator
	public MsAdProperty(@JsonProperty("name") String name, @JsonProperty("value") String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	/**
	 * Creates a new plugin Property from the same two strings on each call.
	 */
	public Property toProperty() {
		return new Property(name, value);
	}
}
