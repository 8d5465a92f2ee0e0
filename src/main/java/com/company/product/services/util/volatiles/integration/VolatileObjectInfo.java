package com.company.product.services.util.volatiles.integration;

import java.io.Serializable;

/**
 * Interface to mark data class types with ones containing volatile object metadata.
 */
public interface VolatileObjectInfo extends Serializable
{
}
