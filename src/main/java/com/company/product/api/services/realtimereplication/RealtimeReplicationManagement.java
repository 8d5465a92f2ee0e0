/*
 * Declares the download calls, each handing back a java.io.File, and getIoFilterBundleName for the
 * bundle's name, all throwing RealtimeReplicationException.
 */
package com.company.product.api.services.realtimereplication;

import java.io.File;

/**
 * Remote API of RealtimeReplicationFacade; the facade implements it.
 */
public interface RealtimeReplicationManagement {

    File downloadJournalServiceInstaller() throws RealtimeReplicationException;

    File downloadIoFilterBundle() throws RealtimeReplicationException;

    String getIoFilterBundleName() throws RealtimeReplicationException;
}
