/*
 * Refreshes one ESX host against its live vSphere endpoint and records the result on the stored
 * host and, for a standalone host, on its discovery item. run first reads the connection details
 * and the discovery item inside a read closure. It then connects and resolves the host's
 * condition. On NORMAL it re-runs host discovery through esxHostService and updates the discovery
 * item; otherwise it stores the condition through markAs. markAs and markDiAs each write in their
 * own gr.write block and re-read the host there, so the host's condition is saved before the
 * discovery item's state.
 */
package com.company.product.hypervisors.vmware.discovery.core.operations;

import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.vmware.discovery.core.call.RefreshEsxHostRequest;
import com.company.product.hypervisors.vmware.discovery.core.context.DiscoveryContext;
import com.company.product.hypervisors.vmware.discovery.core.context.UpdateDiscoveryContext;
import com.company.product.hypervisors.vmware.discovery.core.model.Cluster;
import com.company.product.hypervisors.vmware.discovery.core.model.Datacenter;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualCenter;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareHostInfo;
import com.company.product.hypervisors.vmware.discovery.core.services.VmwareDiscoveryItemService;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.VmwareDiscoveryServiceException;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.DatetimeUtils;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.ServiceInstance;

import java.util.HashMap;
import java.util.HashSet;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("VmwareRefreshEsxHostOperation")
public class RefreshEsxHostOperation extends AbstractVmwareDiscoveryOperation {
    @Autowired private VmwareDiscoveryItemService vmwareDiscoveryItemService;

    /**
     * Wraps every failure in VmwareDiscoveryServiceException, except an unreachable host. That
     * case is logged, marked INACCESSIBLE, and run returns normally.
     */
    public void run(final RefreshEsxHostRequest request) throws VmwareDiscoveryServiceException {
        // Declared outside the try so the finally block can close the connection whichever step
        // fails; it stays null if connecting never succeeded.
        ServiceInstance si = null;

        try {
            // prepare current DI information on RO transaction
            final Pair<VmwareHostInfo, VmwareDiscoveryItem> info = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws Exception {
                    final EsxHost host = gr.reattach(request.getEsxHost());

                    final Datacenter datacenter = host.getDatacenter();
                    final VmwareDiscoveryItem discoveryItem = datacenter.getDiscoveryItem();
                    final VmwareHostInfo hostInfo = VmwareUtils.toHostInfo(gr, discoveryItem);

                    return (T) new ImmutablePair<>(hostInfo, discoveryItem);
                }
            });

            // re-read ESX host on new transaction & check access to it
            final EsxHost host = gr.reattach(request.getEsxHost());
            HostSystem vmwareHost = null;
            // Both branches of the following try assign it, so it is always set by the time the
            // state update below runs.
            Hierarchical.CONDITION condition;

            try {
                final VmwareHostInfo vmwareHostInfo = info.getOne();
                alerter.l7info(
                    Options.prefixedBy(new Identifiable[] {host}),
                    "vmware.refresh.esx.host.operation.proxy.transporter.info",
                    new Object[] {vmwareHostInfo.getProxyHostInfo()}
                );
                si = VmwareUtils.createServiceInstance(vmwareHostInfo);
                vmwareHost = VmwareUtils.createHostSystem(host.getMorId(), si);
                condition = VmwareUtils.resolveCondition(vmwareHost);
            } catch (final Throwable t) {
                alerter.error(t);
                condition = Hierarchical.CONDITION.INACCESSIBLE;
            }

            // Update state
            if (condition == Hierarchical.CONDITION.NORMAL) {
                // re-discovery ESX-host
                try {
                    // A standalone host has no virtual center, so null is passed for it rather
                    // than reattached.
                    final Datacenter datacenter = gr.reattach(host.getDatacenter());
                    // Every collection argument is a new empty instance, so this single-host
                    // refresh shares no collected state with other discoveries; the skip-tag flag
                    // comes from the datacenter's reattached discovery item.
                    final DiscoveryContext discoveryContext = new UpdateDiscoveryContext(
                        datacenter,
                        host.getVirtualCenter() == null ? null : gr.reattach(host.getVirtualCenter()),
                        info.getTwo(),
                        new HashMap<>(),
                        new HashMap<>(),
                        new HashMap<>(),
                        new HashSet<>(),
                        new HashMap<>(),
                        new HashMap<>(),
                        new HashMap<>(),
                        new HashMap<>(),
                        new HashMap<>(),
                        new HashMap<>(),
                        isSkipTagDiscovery(gr.reattach(datacenter.getDiscoveryItem())),
                        null
                    );
                    // A host outside any cluster is stored with a null cluster; the folder is
                    // passed as the host holds it.
                    final Cluster cluster = host.getCluster() == null ? null : gr.reattach(host.getCluster());
                    esxHostService.store(discoveryContext, cluster, host.getFolder(), vmwareHost);
                    markDiAs(host, condition);
                } catch (final Throwable t) {
                    markAs(host, Hierarchical.CONDITION.INACCESSIBLE);
                    throw new VmwareDiscoveryServiceException(t);
                }
            } else {
                markAs(host, condition);
            }
        } catch (VmwareDiscoveryServiceException t) {
            throw t;
        } catch (final Throwable t) {
            throw new VmwareDiscoveryServiceException(t);
        } finally {
            if (si != null) {
                si.close();
            }
        }
    }

    /**
     * Stamps the host with the current time and the given condition, saves it, then hands the same
     * condition to markDiAs.
     */
    private void markAs(final EsxHost host, final Hierarchical.CONDITION condition) throws Exception {
        gr.write(() -> {
            final EsxHost esxHost = gr.reattach(host);
            esxHost
                .setUpdated(DatetimeUtils.getCurrentDatetime())
                .setCondition(condition)
            ;

            gr.save(esxHost);
            markDiAs(esxHost, condition);
        });
    }

    /**
     * A host with a virtual center leaves its discovery item untouched.
     */
    private void markDiAs(final EsxHost host, final Hierarchical.CONDITION condition) throws Exception {
        gr.write(() -> {
            final EsxHost esxHost = gr.reattach(host);
            final boolean standalone = esxHost.getVirtualCenter() == null;

            // update DI state only if ESX-host is standalone
            if (standalone) {
                final Stateful.STATE diState;
                // NORMAL gives OK, NOT_FOUND and INACCESSIBLE give INACCESSIBLE, and any other
                // condition raises FeatureNotSupportedException. For example, a standalone host
                // resolved as NOT_FOUND is saved as NOT_FOUND, but its item becomes INACCESSIBLE.
                switch (condition) {
                    case NORMAL: diState = Stateful.STATE.OK; break;
                    case NOT_FOUND:
                    case INACCESSIBLE: diState = Stateful.STATE.INACCESSIBLE; break;
                    default: throw new FeatureNotSupportedException("unsupported condition: " + condition);
                }
                vmwareDiscoveryItemService.setState(esxHost.getDiscoveryItem(), diState, false);
            }
        });
    }
}
