/*
 * Gives an implementing object one reported state from four levels, with enum helpers to test each
 * level.
 */
package com.company.product.services.core.state;

public interface Stateful {

	public static enum STATE {
		OK, WARNING, INACCESSIBLE, ERROR;

		public boolean isOk() {
			return OK == this;
		}

		public boolean isWarning() {
			return WARNING == this;
		}

		public boolean isError() {
			return ERROR == this;
		}

		public boolean isInaccessible() {
			return INACCESSIBLE == this;
		}
	}

	STATE getState();

}
