/*
 * Gives volatile object data classes a shared abstract base implementing the VolatileObjectInfo
 * marker.
 */
package com.company.product.services.util.volatiles.integration;

public abstract class AbstractVolatileObjectInfo implements VolatileObjectInfo
{
}
