package com.company.product.services.multitenancy.util;

import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Stores different values depending on the currently active tenant.
 * The tenant identifier is used as a key to reach different values for each tenant.
 * 
 * It is highly recommended to use a {@link RunAsClosure} when using this
 * kind of objects, since it is the context in where they are useful to store different per-tenant
 * objects.
 * 
 * Returns null for the initial value (it can be changed, though).
 *
 * @param <T>
 */
public class TenantLocal<T> {
	/**
	 * Keys are tenant identifiers, and HashMap accepts a null key, so a null tenant identifier
	 * gets its own slot. Compound steps lock the map itself, the lock synchronizedMap uses, which
	 * keeps check-then-put atomic.
	 */
	private final Map<String, T> map = Collections.synchronizedMap(new HashMap<String, T>(20));

	/**
	 * Initial value for tenant local variables.
	 *
	 * @return Initial value for tenant local variables.
	 */
	protected T initialValue() {
		return null;
	}

	/**
	 * Obtain a copy of this tenant local variable.
	 * 
	 * @return Copy of tenant local variable.
	 */
	public HashMap<String, T> getCopy() {
		synchronized (map) {
			// Shallow copy: the key set is independent, but the values are shared with this map.
			return new HashMap<String, T>(map);
		}
	}

	/**
	 * Sets the current tenant local variable value for the active tenant to
	 * the specified value.
	 *
	 * @param info Object to set.
	 */
	public void set(T info) {
		String tid = MultitenancyInfoService.getTenantIdentifier();
		set(tid, info);
	}

	/**
     * Sets the tenant local variable value for the requested tenant to
     * the specified value.
     *
     * @param tid Id of tenant to get object for.
     * @param info Object to set.
     */
	public void set(String tid, T info) {
	    synchronized (map) {
	        map.put(tid, info);
	    }
	}

	/**
	 * Gets the tenant local variable value for the active tenant.
	 * The initial value is stored if missing.
	 *
	 * @return Tenant local variable value for the active tenant.
	 */
	public T get() {
	    final String tid = MultitenancyInfoService.getTenantIdentifier();
	    return get(tid);
	}
	
    /**
     * Gets the tenant local variable value for the requested tenant.
     * The initial value is stored if missing.
     *
     * @param tid Id of tenant to get object for.
     *
     * @return Tenant local variable value for the requested tenant.
     */
	public T get(String tid) {
	    synchronized (map) {
	        // This uses containsKey rather than a null check, so a stored null is kept and
	        // initialValue runs once per tenant until removal.
	        if (!map.containsKey(tid)) {
	            map.put(tid, initialValue());
	        }
	        return map.get(tid);
	    }
	}

	/**
	 * Gets the tenant local variable value for the master tenant.
	 *
	 * @return Tenant local variable value for the master tenant.
	 */
	public T getMaster() {
        // "0" is the master tenant identifier used by TenantInfo.createMasterTenant.
        return get("0");
    }
	
	/**
     * Whatever the value for the requested tenant exists or not.
     *
	 * @param tid Id of tenant to verify object for.
     *
     * @return Whatever the value for the requested tenant exists or not.
     */
	public boolean exists(String tid) {
	    // Unlike get, this never stores the initial value.
	    synchronized (map) {
	        return map.containsKey(tid);
		}
	}

	/**
	 * Whatever the value for the active tenant exists or not.
	 *
	 * @return Whatever the value for the active tenant exists or not.
	 */
	public boolean exists() {
		synchronized (map) {
			return map.containsKey(MultitenancyInfoService.getTenantIdentifier());
		}
	}
	
	/**
	 * Removes the data for the active tenant.
	 *
	 * @return Data for the active tenant.
	 */
	public T remove() {
		String tid = MultitenancyInfoService.getTenantIdentifier();
		return remove(tid);
	}
	
	/**
     * Removes the data for the requested tenant.
     *
     * @param tid Id of tenant to remove object for.
     *
     * @return Data for the requested tenant.
     */
	public T remove(String tid) {
	    synchronized (map) {
	        return this.map.remove(tid);
	    }
	}
	
	/**
     * Removes the data for all tenants.
     */
	public void removeAll() {
		synchronized (map) {
            map.clear();
		}
	}

	/**
	 * Removes the data for all tenants except the provided ones.
	 *
	 * @param tidSet Set of tenant id's that should be preserved.
	 */
	public void removeAllExcept(final Set<String> tidSet) {
		synchronized (map) {
			// An empty tidSet clears every entry.
			map.keySet().removeIf(tid -> !tidSet.contains(tid));
		}
	}

	/**
     * Performs a callback on each tenant. If any exception is thrown,
     * the iteration is halted and an exception is thrown.
     *
     * @param closure Closure to run on each tenant.
     *
     * @throws Exception If any error occurs (iteration is halted).
     */
	public void eachTenant(RunAsClosure closure) throws Exception {
	    synchronized (map) {
	        // The lock is held for the whole loop, so other threads block until every closure
	        // returns. A closure that adds or removes a key here makes the iterator throw
	        // ConcurrentModificationException.
	        for (String tid : map.keySet()) {
                // The first exception stops the loop, and the remaining tenants are not visited.
                closure.runAs(tid);
            }
	    }
	}

	/**
     * Performs a callback on each tenant. Does not throw any exception.
     *
     * @param closure Closure to run on each tenant.
     * 
     */
	public void eachTenantNoException(RunAsClosure closure) {
	    synchronized (map) {
    	    for (String tid : map.keySet()) {
    	        closure.runAsNoException(tid);
            }
	    }
	}
}
