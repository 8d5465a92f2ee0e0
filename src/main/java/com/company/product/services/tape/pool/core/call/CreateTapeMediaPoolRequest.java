/*
 * Mutable request that carries the fields needed to create a tape media pool, with chainable
 * setters that return this.
 */
package com.company.product.services.tape.pool.core.call;

public class CreateTapeMediaPoolRequest {

	private String name;
	private String description;
	/**
	 * Id of a tape location, which the service resolves to an entity rather than receiving the
	 * object itself.
	 */
	private Long defaultOfflineLocationId;
	/**
	 * Boxed, so it may be null; TapeMediaPool's getter reads a null value back as false.
	 */
	private Boolean autoAddFreeTapes;
	
	public String getName() { return name; }
	public CreateTapeMediaPoolRequest setName(String name) { this.name = name; return this; }
	public String getDescription() { return description; }
	public CreateTapeMediaPoolRequest setDescription(String description) { this.description = description; return this; }
	public Long getDefaultOfflineLocationId() { return defaultOfflineLocationId; }
	public CreateTapeMediaPoolRequest setDefaultOfflineLocationId(Long defaultOfflineLocationId) { this.defaultOfflineLocationId = defaultOfflineLocationId; return this; }
	public Boolean getAutoAddFreeTapes() { return autoAddFreeTapes; }
	public CreateTapeMediaPoolRequest setAutoAddFreeTapes(Boolean autoAddFreeTapes) { this.autoAddFreeTapes = autoAddFreeTapes; return this; }
	
	/**
	 * Used in the service's request log lines; null fields print as null.
	 */
	@Override
	public String toString() {
		return "CreateTapeMediaPoolRequest{" +
				"name='" + name + '\'' +
				", description='" + description + '\'' +
				", defaultOfflineLocationId=" + defaultOfflineLocationId +
				", autoAddFreeTapes=" + autoAddFreeTapes +
				'}';
	}

}
