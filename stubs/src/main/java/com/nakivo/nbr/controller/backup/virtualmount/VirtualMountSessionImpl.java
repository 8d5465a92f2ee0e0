/*
 * Stand-in for the maker's controller library, the production plugin implementation that commands
 * other machines. It is not rebuilt here: only the members this project calls, so that the
 * production factory and its users compile and run; what needs the library's remote work is
 * refused.
 */
package com.nakivo.nbr.controller.backup.virtualmount;

import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.features.virtualmount.VirtualMountSession;
import com.company.product.api.plugin.features.virtualmount.call.ListRequest;
import com.company.product.api.plugin.features.virtualmount.call.VirtualMountListResult;
import com.company.product.api.plugin.features.virtualmount.call.VirtualMountOpenRequest;
import com.company.product.api.plugin.features.virtualmount.call.VirtualMountOpenResult;
import com.company.product.api.plugin.features.virtualmount.call.VirtualMountSearchRequest;
import com.company.product.api.plugin.features.virtualmount.call.VirtualMountSearchResult;
import com.nakivo.nbr.controller.PluginStandIn;
import com.nakivo.nbr.controller.backup.flr.remote.IscsiTarget;
import com.nakivo.nbr.controller.remote.Transporter;

import java.util.ArrayList;

/**
 * The library's disk mount session: the iSCSI portals and targets it mounted from a transporter.
 */
public class VirtualMountSessionImpl implements VirtualMountSession {

    private Transporter source;
    private TransporterHostInfo destination;
    private String portal;
    private ArrayList<String> portals;
    private ArrayList<IscsiTarget> targetsMounted;
    private ArrayList<IscsiTarget> targetsPrepared;

    public Transporter getSource() {
        return source;
    }

    public void setPortal(String portal) {
        this.portal = portal;
    }

    public void setPortals(ArrayList<String> portals) {
        this.portals = portals;
    }

    public void setTargetsMounted(ArrayList<IscsiTarget> targetsMounted) {
        this.targetsMounted = targetsMounted;
    }

    public void setTargetsPrepared(ArrayList<IscsiTarget> targetsPrepared) {
        this.targetsPrepared = targetsPrepared;
    }

    @Override
    public void setDestination(TransporterHostInfo destination) {
        this.destination = destination;
    }

    @Override
    public VirtualMountOpenResult open(VirtualMountOpenRequest request) {
        throw PluginStandIn.unavailable();
    }

    @Override
    public VirtualMountOpenResult prepare(VirtualMountOpenRequest request) {
        throw PluginStandIn.unavailable();
    }

    @Override
    public VirtualMountOpenResult mount(VirtualMountOpenRequest request) {
        throw PluginStandIn.unavailable();
    }

    @Override
    public VirtualMountListResult list(ListRequest request) {
        throw PluginStandIn.unavailable();
    }

    @Override
    public VirtualMountSearchResult search(VirtualMountSearchRequest request) {
        throw PluginStandIn.unavailable();
    }

    /**
     * Dismounting the targets needs the library.
     */
    @Override
    public void close() {
        throw PluginStandIn.unavailable();
    }
}
