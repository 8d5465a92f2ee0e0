/*
 * Checked exception of every dashboard statistics call; the constructors only hand message and
 * cause to Exception and add no state.
 */
package com.company.product.api.services.overview;

/**
 * Thrown by the remote API of the overview statistics.
 */
@SuppressWarnings("serial")
public class StatisticManagementException extends Exception {
    public StatisticManagementException() {
    }

    public StatisticManagementException(String message) {
        super(message);
    }

    public StatisticManagementException(String message, Throwable cause) {
        super(message, cause);
    }

    public StatisticManagementException(Throwable cause) {
        super(cause);
    }
}
