/*
 * Checks two static helpers of the refresh: the mapping from a purpose text to a mailbox type, and
 * the set of type groups kept for a list of enabled services. Both are called directly, with no
 * tenant or connection.
 */
package com.company.product.hypervisors.office365.discovery.core.operations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.company.product.hypervisors.office365.discovery.core.model.ExchangeMailbox;
import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem;
import com.company.product.hypervisors.office365.discovery.core.model.Office365TypeGroup;

import java.util.Arrays;
import java.util.Set;

import org.junit.Test;

/**
 * The discovery sorts mailboxes by the purpose Exchange reports, and keeps only the type groups of
 * the enabled services.
 */
public class RefreshDiscoveryItemOperationTest {

    @Test
    public void mailboxPurposesNameTheMailboxType() {
        assertEquals(ExchangeMailbox.MAILBOX_TYPE.USER, RefreshDiscoveryItemOperation.toMailboxType("user"));
        // "Shared" with a capital matches just as "user" and "room" do in lower case, so the case
        // of the purpose is ignored.
        assertEquals(ExchangeMailbox.MAILBOX_TYPE.SHARED, RefreshDiscoveryItemOperation.toMailboxType("Shared"));
        assertEquals(ExchangeMailbox.MAILBOX_TYPE.ROOM, RefreshDiscoveryItemOperation.toMailboxType("room"));
        // A purpose with no type of its own, such as "linked", becomes OTHER.
        assertEquals(ExchangeMailbox.MAILBOX_TYPE.OTHER, RefreshDiscoveryItemOperation.toMailboxType("linked"));
    }

    @Test
    public void theGroupsOfDisabledServicesAreNotKept() {
        Set<Office365TypeGroup.TYPE> kept = RefreshDiscoveryItemOperation.getTypeGroupTypes(
                Arrays.asList(Office365DiscoveryItem.DISCOVERY_SERVICE.EXCHANGE, Office365DiscoveryItem.DISCOVERY_SERVICE.TEAMS));
        // Exchange gives the mailbox group and its user, group and other subgroups; Teams gives
        // TEAM.
        assertTrue(kept.containsAll(Arrays.asList(Office365TypeGroup.TYPE.MAILBOX, Office365TypeGroup.TYPE.USER_MAILBOX,
                Office365TypeGroup.TYPE.GROUP_MAILBOX, Office365TypeGroup.TYPE.OTHER_MAILBOX, Office365TypeGroup.TYPE.TEAM)));
        // Groups of services not in the list, the user drives and SharePoint sites here, are left
        // out.
        assertFalse(kept.contains(Office365TypeGroup.TYPE.USER_DRIVE));
        assertFalse(kept.contains(Office365TypeGroup.TYPE.SHARE_POINT_SITE));
    }
}
