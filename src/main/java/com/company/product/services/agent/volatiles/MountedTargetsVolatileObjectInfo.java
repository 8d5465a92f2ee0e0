/*
 * Stores, as a volatile object entry, the details tied to a set of iSCSI targets: a source and a
 * destination transporter, a backup repository, the backup and savepoint identifiers, the targets
 * prepared and those mounted, and the portal addresses. Every setter returns the same object for
 * chaining. The lists are shared by reference with whoever set them.
 */
package com.company.product.services.agent.volatiles;

import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.services.util.volatiles.integration.AbstractVolatileObjectInfo;
import com.nakivo.nbr.controller.backup.flr.remote.IscsiTarget;
import com.nakivo.nbr.controller.remote.Transporter;

import java.util.ArrayList;

import lombok.Getter;

@Getter
public class MountedTargetsVolatileObjectInfo extends AbstractVolatileObjectInfo {
    /**
     * Source and destination are separate Transporter references and stay null until set, since
     * the constructor fills nothing.
     */
    private Transporter destination;
    private Transporter source;
    private PluginBackupRepository repository;
    private String backupUuid;
    private String savepointUuid;
    /**
     * targetsPrepared and targetsMounted are set independently, so nothing here keeps one list a
     * subset of the other.
     */
    private ArrayList<IscsiTarget> targetsPrepared;
    private ArrayList<IscsiTarget> targetsMounted;
    /**
     * A single portal string is held alongside the portals list; the two are set separately and
     * neither is derived from the other.
     */
    private String portal;
    private ArrayList<String> portals;

    public MountedTargetsVolatileObjectInfo() {
    }

    public Transporter getDestination() {
        return this.destination;
    }

    public MountedTargetsVolatileObjectInfo setDestination(final Transporter destination) {
        this.destination = destination;
        return this;
    }

    public Transporter getSource() {
        return this.source;
    }

    public MountedTargetsVolatileObjectInfo setSource(final Transporter source) {
        this.source = source;
        return this;
    }

    public PluginBackupRepository getRepository() {
        return this.repository;
    }

    public MountedTargetsVolatileObjectInfo setRepository(final PluginBackupRepository repository) {
        this.repository = repository;
        return this;
    }

    public String getBackupUuid() {
        return this.backupUuid;
    }

    public MountedTargetsVolatileObjectInfo setBackupUuid(final String backupUuid) {
        this.backupUuid = backupUuid;
        return this;
    }

    public String getSavepointUuid() {
        return this.savepointUuid;
    }

    public MountedTargetsVolatileObjectInfo setSavepointUuid(final String savepointUuid) {
        this.savepointUuid = savepointUuid;
        return this;
    }

    public ArrayList<IscsiTarget> getTargetsPrepared() {
        return this.targetsPrepared;
    }

    /**
     * Stores the given ArrayList itself, so later additions to it, or to the list returned by
     * getTargetsPrepared, change what this object holds.
     */
    public MountedTargetsVolatileObjectInfo setTargetsPrepared(final ArrayList<IscsiTarget> targetsPrepared) {
        this.targetsPrepared = targetsPrepared;
        return this;
    }

    public ArrayList<IscsiTarget> getTargetsMounted() {
        return this.targetsMounted;
    }

    public MountedTargetsVolatileObjectInfo setTargetsMounted(final ArrayList<IscsiTarget> targetsMounted) {
        this.targetsMounted = targetsMounted;
        return this;
    }

    public String getPortal() {
        return this.portal;
    }

    public MountedTargetsVolatileObjectInfo setPortal(final String portal) {
        this.portal = portal;
        return this;
    }

    public ArrayList<String> getPortals() {
        return this.portals;
    }

    public MountedTargetsVolatileObjectInfo setPortals(final ArrayList<String> portals) {
        this.portals = portals;
        return this;
    }
}
