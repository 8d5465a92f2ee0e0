/*
 * Exposes a creation timestamp as a Joda DateTime.
 */
package com.company.product.services.hypervisor.interfaces;

import org.joda.time.DateTime;

public interface HasCreateDate {
    DateTime getCreated();
}
