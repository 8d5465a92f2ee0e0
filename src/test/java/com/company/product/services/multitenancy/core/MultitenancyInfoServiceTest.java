/*
 * Exercises the static tenant registry. Tests register tenants, switch their enabled flag, then
 * read the filtered tenant maps through an instance, and also set the tenant bound to the current
 * thread. The registry and the thread tenant are static state shared by every test, so tearDown
 * must undo both after each test.
 */
package com.company.product.services.multitenancy.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.company.product.services.multitenancy.util.TenantInfo;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.After;
import org.junit.Test;

public class MultitenancyInfoServiceTest {

    @After
    public void tearDown() {
        // Unregisters every id the tests may register, so no tenant leaks into the next test. This
        // includes "0", which the setEnabled call below shows is the master tenant's id.
        for (String tid : Arrays.asList("0", "local-on", "local-off", "remote-on")) {
            MultitenancyInfoService.unregister(tid);
        }
        // Clears the current thread's tenant through the variant that accepts an empty value,
        // since the test runner may reuse the thread.
        MultitenancyInfoService.setTenantIdentifierEvenIfEmpty(null);
    }

    @Test
    public void tenantListsFollowEnabledStateAndKind() {
        MultitenancyInfoService.register(TenantInfo.createMasterTenant(false));
        MultitenancyInfoService.register(new TenantInfo("a", 1L, "local-on", false, false));
        MultitenancyInfoService.register(new TenantInfo("b", 2L, "local-off", false, false));
        // Only this tenant passes true as its last argument, and it is the one isRemoteTenant
        // reports as remote.
        MultitenancyInfoService.register(new TenantInfo("c", 3L, "remote-on", false, true));
        assertFalse(MultitenancyInfoService.isMasterTenantEnabled());

        MultitenancyInfoService.setEnabled("0", true);
        MultitenancyInfoService.setEnabled("local-on", true);
        MultitenancyInfoService.setEnabled("remote-on", true);

        MultitenancyInfoService info = new MultitenancyInfoService();
        assertTrue(MultitenancyInfoService.isMasterTenantEnabled());
        // Master is left out of the local list, and the remote tenant is left out of both local
        // lists. getTenants also lists the disabled local tenant, but neither the master nor the
        // remote one.
        assertEquals(new HashSet<>(Arrays.asList("local-on")), info.getEnabledLocalTenants().keySet());
        assertEquals(new HashSet<>(Arrays.asList("0", "local-on")), info.getEnabledTenantsWithMaster().keySet());
        assertEquals(new HashSet<>(Arrays.asList("local-on", "remote-on")), info.getEnabledLocalAndRemoteTenants().keySet());
        assertEquals(new HashSet<>(Arrays.asList("local-on", "local-off")), info.getTenants().keySet());
        assertTrue(MultitenancyInfoService.isRemoteTenant("remote-on"));
    }

    @Test
    public void threadWithoutTenantCountsAsMaster() {
        // An empty identifier is read back as null, and a thread with no tenant is treated as the
        // master.
        MultitenancyInfoService.setTenantIdentifier("");
        assertEquals(null, MultitenancyInfoService.getTenantIdentifierEvenIfEmpty());
        assertTrue(MultitenancyInfoService.isMasterTenant());
        MultitenancyInfoService.setTenantIdentifier("local-on");
        assertEquals("local-on", MultitenancyInfoService.getTenantIdentifier());
    }
}
