/*
 * Tracks which tenant the current thread works for, and the enabled and remote flags of every
 * known tenant, all in static state so callers need no bean. Writers register a tenant, flip its
 * flag with setEnabled and unregister it. Readers get copies of TenantInfo entries, and a change
 * always puts a new entry in the registry. The instance methods add filtered views of the registry
 * and a lookup of the current tenant's stored record, read while running as the master.
 */
package com.company.product.services.multitenancy.core;

import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.multitenancy.MultitenancyConstants;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.multitenancy.util.TenantInfo;
import com.company.product.services.settings.core.UserdataSettingsServiceImpl;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Knows the tenant of the current thread and the known tenants with their enabled state.
 *
 * The tenant of the current thread is kept in a thread local. The known tenants are kept in one
 * static registry keyed by tenant identifier, so the static checks work before and outside the
 * Spring context. The master tenant has identifier "0"; ManageTenantStateOperation registers it
 * and marks it enabled once its enable plan has run.
 */
@Service
public class MultitenancyInfoService {

    /**
     * Null means the thread has no tenant, which getTenantIdentifier reads as the master. A
     * ThreadLocal is not inherited by threads started later, and a pooled thread keeps its value
     * until it is removed.
     */
    private static final ThreadLocal<String> TENANT_IDENTIFIER = new ThreadLocal<>();

    /**
     * Known tenants, the master included, keyed by identifier.
     */
    private static final Map<String, TenantInfo> TENANTS = new ConcurrentHashMap<>();

    /**
     * Used only by getCurrentLocalTenant; the static methods never touch it.
     */
    @Autowired
    private GenericResolver gr;

    /**
     * Returns the tenant identifier of the current thread, or the master tenant identifier when the
     * thread runs in no tenant context.
     */
    public static String getTenantIdentifier() {
        String tid = TENANT_IDENTIFIER.get();
        // Empty and unset both fall back to "0", so a thread given "" through
        // setTenantIdentifierEvenIfEmpty still counts as the master here.
        return tid == null || tid.isEmpty() ? MultitenancyConstants.MASTER_TENANT_IDENTIFIER : tid;
    }

    /**
     * Returns the tenant identifier of the current thread as it is set, null when none is.
     */
    public static String getTenantIdentifierEvenIfEmpty() {
        // No fallback, so callers can tell an unset thread from one set to the master; an empty
        // string stored through setTenantIdentifierEvenIfEmpty comes back as is.
        return TENANT_IDENTIFIER.get();
    }

    /**
     * Sets the tenant of the current thread. An empty identifier leaves the thread without tenant.
     */
    public static void setTenantIdentifier(String tid) {
        // Turns "" into null so the thread local is removed rather than left holding an empty
        // value.
        setTenantIdentifierEvenIfEmpty(tid == null || tid.isEmpty() ? null : tid);
    }

    /**
     * Sets the tenant of the current thread as given; null clears it.
     */
    public static void setTenantIdentifierEvenIfEmpty(@N String tid) {
        if (tid == null) {
            // remove drops the thread's entry instead of storing null, so nothing lingers on a
            // reused thread.
            TENANT_IDENTIFIER.remove();
        } else {
            TENANT_IDENTIFIER.set(tid);
        }
    }

    public static boolean isMultitenancyModeEnabled() {
        // The mode comes from the user data settings, not from how many tenants are registered.
        return UserdataSettingsServiceImpl.isMultitenantMode();
    }

    public static boolean isMasterTenant() {
        // A thread with no tenant set counts as the master, because getTenantIdentifier falls back
        // to "0".
        return isMasterTenant(getTenantIdentifier());
    }

    public static boolean isMasterTenant(@N String tid) {
        // A pure string comparison: null is not the master, and the registry is not consulted.
        return MultitenancyConstants.MASTER_TENANT_IDENTIFIER.equals(tid);
    }

    public static boolean isMasterTenantEnabled() {
        // False until the master has been registered and flagged enabled.
        return isEnabled(MultitenancyConstants.MASTER_TENANT_IDENTIFIER);
    }

    /**
     * A tenant counts as enabled once its enable plan has run, until it is disabled again. Unknown
     * tenants are disabled.
     */
    public static boolean isEnabled(@N String tid) {
        // Null is checked first because ConcurrentHashMap throws on a null key.
        TenantInfo ti = tid == null ? null : TENANTS.get(tid);
        return ti != null && ti.isEnabled();
    }

    public static boolean isRemoteTenant() {
        return isRemoteTenant(getTenantIdentifier());
    }

    public static boolean isRemoteTenant(@N String tid) {
        // An unregistered identifier counts as not remote.
        TenantInfo ti = tid == null ? null : TENANTS.get(tid);
        return ti != null && ti.isRemoteTenant();
    }

    /**
     * Registers a tenant or replaces its entry. A copy is stored, so later changes to the given
     * object are not seen here.
     */
    public static void register(TenantInfo tenantInfo) {
        // The stored flags are those of the given object, so re-registering a running tenant with
        // a disabled TenantInfo marks it disabled.
        TENANTS.put(tenantInfo.getIdentifier(), new TenantInfo(tenantInfo));
    }

    /**
     * Changes the enabled state of a registered tenant; unknown tenants are ignored.
     */
    public static void setEnabled(String tid, boolean enabled) {
        // computeIfPresent swaps in the new entry atomically and does nothing for an absent
        // identifier, so this never registers a tenant by itself.
        TENANTS.computeIfPresent(tid, (key, ti) -> new TenantInfo(ti, enabled));
    }

    public static void unregister(String tid) {
        // Afterwards isEnabled and isRemoteTenant report false for this identifier.
        TENANTS.remove(tid);
    }

    /**
     * Returns a copy of the current tenant's entry, or null for an unknown tenant.
     */
    public TenantInfo getTenantInfo() {
        return getTenantInfo(getTenantIdentifier());
    }

    public TenantInfo getTenantInfo(@N String tid) {
        TenantInfo ti = tid == null ? null : TENANTS.get(tid);
        // The copy keeps callers from changing the registry's entry.
        return ti == null ? null : new TenantInfo(ti);
    }

    /**
     * Returns the stored tenant of the current thread, or null for the master tenant and remote
     * tenants. Tenant records live in the master tenant's database, so they are read there; a
     * failed read is logged and gives null.
     */
    public Tenant getCurrentLocalTenant() {
        // Taken on the calling thread, so the lookup uses the caller's tenant and not the context
        // the closure runs in.
        final String tid = getTenantIdentifier();
        if (isMasterTenant(tid) || isRemoteTenant(tid)) {
            return null;
        }
        return new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                // The tenant identifier is the UUID of the tenant's record.
                return (T) gr.getByUuid(Tenant.class, tid);
            }
        }.runAsMasterNoException();
    }

    /**
     * Local tenants, the master left out.
     */
    public Map<String, TenantInfo> getTenants() {
        return select(ti -> !ti.isMasterTenant() && !ti.isRemoteTenant());
    }

    /**
     * Local tenants and the master.
     */
    public Map<String, TenantInfo> getTenantsWithMaster() {
        return select(ti -> !ti.isRemoteTenant());
    }

    public Map<String, TenantInfo> getEnabledLocalTenants() {
        return select(ti -> ti.isEnabled() && !ti.isMasterTenant() && !ti.isRemoteTenant());
    }

    public Map<String, TenantInfo> getEnabledRemoteTenants() {
        return select(ti -> ti.isEnabled() && ti.isRemoteTenant());
    }

    /**
     * Enabled local and remote tenants, the master left out.
     */
    public Map<String, TenantInfo> getEnabledLocalAndRemoteTenants() {
        return select(ti -> ti.isEnabled() && !ti.isMasterTenant());
    }

    /**
     * Enabled local tenants and the master, when it is enabled.
     */
    public Map<String, TenantInfo> getEnabledTenantsWithMaster() {
        return select(ti -> ti.isEnabled() && !ti.isRemoteTenant());
    }

    /**
     * Copies of the matching entries, the master first.
     */
    private static Map<String, TenantInfo> select(Predicate<TenantInfo> filter) {
        // Insertion order puts the master first; the others follow ConcurrentHashMap's unspecified
        // order. The map is new on every call, so changing it leaves the registry untouched.
        Map<String, TenantInfo> result = new LinkedHashMap<>();
        TenantInfo master = TENANTS.get(MultitenancyConstants.MASTER_TENANT_IDENTIFIER);
        if (master != null && filter.test(master)) {
            result.put(master.getIdentifier(), new TenantInfo(master));
        }
        // Weakly consistent iteration: tenants registered meanwhile may or may not appear, and no
        // ConcurrentModificationException is thrown.
        for (TenantInfo ti : TENANTS.values()) {
            // The master was handled above and must not be added twice.
            if (!ti.isMasterTenant() && filter.test(ti)) {
                result.put(ti.getIdentifier(), new TenantInfo(ti));
            }
        }
        return result;
    }
}
