/*
 * A common view of the backed-up items (mailboxes, OneDrives and SharePoint sites) that lets
 * license counting treat them alike, through their guid and licensed-user identifiers.
 */
package com.company.product.hypervisors.office365.discovery.core.model;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.LicensedUnitIdentifier;

import java.util.Set;

/**
 * An item of the tenant that is backed up as a whole and counted against the license by its
 * users: a mailbox, a OneDrive, a site or a team. The guid is its Microsoft Graph id.
 */
public interface O365Item extends Identifiable {

    String getGuid();

    Set<LicensedUnitIdentifier> getLicensedUnitIdentifiers();
}
