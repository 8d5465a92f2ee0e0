package com.company.product.services.core.model;

/**
 * Contract that defines properties to be exposed from the object hierarchy.
 *
 *
 */
public interface Hierarchical {
	/**
	 * INACCESSIBLE_VIA_PROXY has no helper of its own, so isInaccessible() is false for it; test
	 * it by comparing against the constant.
	 */
	public static enum CONDITION {
		NORMAL, NOT_FOUND, INACCESSIBLE, INACCESSIBLE_VIA_PROXY;

		public boolean isNotFound() {
			return NOT_FOUND.equals(this);
		}

		public boolean isNormal() {
			return NORMAL.equals(this);
		}

		/**
		 * True only for INACCESSIBLE, never for INACCESSIBLE_VIA_PROXY.
		 */
		public boolean isInaccessible() {
			return INACCESSIBLE.equals(this);
		}
	}

	/**
	 * A getter used to render the overall hierarchy. It serves the purpose to
	 * be able to simulate parent-to-child relationship without actually wiring
	 * objects provided with the object graph.
	 *
	 * @return
	 */
	Hierarchical getParent();

	/**
	 * Whether the hierarchical object is accessible
	 *
	 * @return
	 */
	boolean isAccessible();

	/**
	 * Current condition affecting the way we can access the object or even to
	 * know whether it exists
	 *
	 * @return
	 */
	CONDITION getCondition();

	/**
	 * Overrides default condition of the object - at hierarchy rendering level
	 * as of now
	 *
	 * @param condition
	 */
	void setCondition(CONDITION condition);
}
