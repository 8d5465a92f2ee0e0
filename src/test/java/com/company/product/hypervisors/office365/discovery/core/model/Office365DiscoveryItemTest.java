/*
 * Checks how a tenant item tells applied settings from pending edits: after applyEditChanges,
 * areCriticalChanges reports whether the edits touch access or services, and rollbackEditChanges
 * puts the applied values back.
 */
package com.company.product.hypervisors.office365.discovery.core.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

/**
 * An edit of a discovered tenant waits for the next discovery only when it changes how the tenant
 * is reached or what is discovered; a rollback restores the applied settings.
 */
public class Office365DiscoveryItemTest {

    /**
     * Builds a tenant with one service, Exchange, and applies it, so each test starts with nothing
     * pending; the list is an ArrayList so tests can add to it in place.
     */
    private static Office365DiscoveryItem applied() {
        return new Office365DiscoveryItem().setName("tenant").setTenantId("t1").setClientId("c1").setClientSecret("s1")
                .setAuthType(Office365DiscoveryItem.AUTH_TYPE.PASSWORD)
                .setDiscoveryServices(new ArrayList<>(Arrays.asList(Office365DiscoveryItem.DISCOVERY_SERVICE.EXCHANGE)))
                .applyEditChanges();
    }

    @Test
    public void onlyChangesOfAccessOrServicesAreCritical() {
        assertFalse(applied().setName("renamed").areCriticalChanges());
        assertTrue(applied().setClientSecret("s2").areCriticalChanges());
        Office365DiscoveryItem di = applied();
        // Adding to the returned list in place, with no setter, still counts as critical, so the
        // applied services must be kept apart from this list.
        di.getDiscoveryServices().add(Office365DiscoveryItem.DISCOVERY_SERVICE.TEAMS);
        assertTrue(di.areCriticalChanges());
    }

    @Test
    public void aRollbackRestoresTheAppliedSettings() {
        Office365DiscoveryItem di = applied();
        // Both a critical field and the service list are edited before the rollback.
        di.setTenantId("t2").getDiscoveryServices().add(Office365DiscoveryItem.DISCOVERY_SERVICE.ONE_DRIVE);
        di.rollbackEditChanges();
        assertEquals("t1", di.getTenantId());
        assertEquals(Arrays.asList(Office365DiscoveryItem.DISCOVERY_SERVICE.EXCHANGE), di.getDiscoveryServices());
        // Once the applied values are back, nothing pending remains.
        assertFalse(di.areCriticalChanges());
    }
}
