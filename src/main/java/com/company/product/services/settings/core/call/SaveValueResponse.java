package com.company.product.services.settings.core.call;

/**
 * Represents the response of the function that updates configuration values.
 * It informs the caller about the value that was updated.
 * 
 */
public class SaveValueResponse {

	/**
	 * Set only in the constructor; there are no setters.
	 */
	private String key;
	private boolean saved;
	/**
	 * Marks the key as sensitive; newValue and oldValue still hold the plain values.
	 */
	private boolean isSensitive;
	private String newValue;
	private String oldValue;
	
	/**
	 * Creates new response.
	 * 
	 * @param key the configuration key
	 * @param saved <code>true</code> if the value was updated
	 * @param isSensitive <code>true</code> if the value is sensitive
	 * @param newValue the new value
	 * @param oldValue the old value
	 */
	public SaveValueResponse(String key, boolean saved, boolean isSensitive, String newValue, String oldValue) {
		this.key = key;
		this.saved = saved;
		this.isSensitive = isSensitive;
		this.newValue = newValue;
		this.oldValue = oldValue;
	}

	/**
	 * Gets the configuration key.
	 * 
	 * @return the key
	 */
	public String getKey() {
		return key;
	}

	/**
	 * <code>true</code> if the value was updated
	 * @return <code>true</code> if the value was updated; <code>false</code> otherwise
	 */
	public boolean isSaved() {
		return saved;
	}

	/**
	 * <code>true</code> if the value is sensitive
	 * @return <code>true</code> if the value is sensitive; <code>false</code> otherwise
	 */
	public boolean isSensitive() {
		return isSensitive;
	}

	/**
	 *  Gets the new value
	 *  
	 * @return the new value
	 */
	public String getNewValue() {
		return newValue;
	}

	/**
	 * Gets the old value.
	 * @return the old value
	 */
	public String getOldValue() {
		return oldValue;
	}
	
}
