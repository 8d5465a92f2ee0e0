/*
 * Refreshes one ESX host. A read closure passed to gr.readAndReturn builds the host's connection
 * info and discovery item from its virtual center. A vSphere ServiceInstance is then opened to
 * resolve the host system's live condition. Only when that condition is NORMAL does the code open
 * a VcloudService, fetch the host record by UUID and pass it to HostService.store under an update
 * context. Otherwise the host is saved with the resolved condition and a fresh timestamp. Any
 * failure that escapes reaches the caller as VcloudDiscoveryServiceException, and both sessions
 * opened along the way are closed in the finally block.
 */
package com.company.product.hypervisors.vcloud.discovery.core.operations;

import com.company.product.api.plugin.plugins.vcloud.common.VcloudHypervisorHostInfo;
import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.vcloud.discovery.core.call.RefreshEsxHostRequest;
import com.company.product.hypervisors.vcloud.discovery.core.context.DiscoveryContext;
import com.company.product.hypervisors.vcloud.discovery.core.context.UpdateDiscoveryContext;
import com.company.product.hypervisors.vcloud.discovery.core.model.Host;
import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDiscoveryItem;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualCenter;
import com.company.product.hypervisors.vcloud.discovery.core.services.HostService;
import com.company.product.hypervisors.vcloud.discovery.core.services.exception.VcloudDiscoveryServiceException;
import com.company.product.hypervisors.vcloud.util.VcloudUtils;
import com.company.product.libs.vcloud.model.HostRecord;
import com.company.product.libs.vcloud.service.VcloudService;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.model.Hierarchical.CONDITION;
import com.company.product.services.hypervisor.core.operation.AbstractDiscoveryOperation;
import com.company.product.utils.DatetimeUtils;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.ServiceInstance;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import static com.company.product.services.core.model.Hierarchical.CONDITION.INACCESSIBLE;
import static com.company.product.services.core.model.Hierarchical.CONDITION.NORMAL;

@Component("VcloudRefreshEsxHostOperation")
public class RefreshEsxHostOperation extends AbstractDiscoveryOperation {

    /**
     * Receives the host record fetched from vCloud and stores it under the update discovery
     * context.
     */
    @Autowired
    private HostService hostService;

    //---------------------------------------------------------------------------------------------
    //                                    Operation api
    //---------------------------------------------------------------------------------------------

    public void run(RefreshEsxHostRequest request) throws VcloudDiscoveryServiceException {
        // Both sessions are declared before the try so the finally block can close whichever was
        // actually opened; null means it was never created.
        ServiceInstance si = null;
        VcloudService vCloudService = null;
        try {
            // The pair carries the connection info built from the virtual center (getOne) and that
            // center's discovery item (getTwo); both are used later, outside the closure.
            Pair<VcloudHypervisorHostInfo, VcloudDiscoveryItem> info = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() {
                    Host host = gr.reattach(request.getEsxHost());
                    VirtualCenter vc = host.getVirtualCenter();
                    VcloudDiscoveryItem discoveryItem = vc.getDiscoveryItem();
                    VcloudHypervisorHostInfo hostInfo = VcloudUtils.createHostInfo(vc);
                    return (T)new ImmutablePair<>(hostInfo, discoveryItem);
                }
            });
            // The host is reattached again outside the closure; this instance supplies the MOR id,
            // UUID and virtual center for the remote steps and for markAs.
            Host host = gr.reattach(request.getEsxHost());
            HostSystem vmwareHost = null;
            CONDITION condition;
            // Any failure while connecting or resolving is reported through alerter.error and
            // downgrades the host to INACCESSIBLE instead of aborting, so the else branch below
            // still records it.
            try {
                VcloudHypervisorHostInfo hostInfo = info.getOne();
                si = VcloudUtils.createServiceInstance(hostInfo);
                vmwareHost = VcloudUtils.createHostSystem(host.getMorId(), si);
                condition = VcloudUtils.resolveCondition(vmwareHost);
            } catch (Throwable t) {
                alerter.error(t);
                condition = INACCESSIBLE;
            }
            // Only a NORMAL host is re-read from vCloud; any other condition, including
            // INACCESSIBLE from the catch above, is only stamped onto the host.
            if (condition == NORMAL) {
                try {
                    // The virtual center comes from this host while the discovery item comes from
                    // the pair read earlier; both are reattached before the update context is
                    // built.
                    VirtualCenter vc = gr.reattach(host.getVirtualCenter());
                    VcloudDiscoveryItem di = gr.reattach(info.getTwo());
                    DiscoveryContext discoveryContext = new UpdateDiscoveryContext(di, vc.getVcloudDirector());
                    vCloudService = VcloudUtils.createVcloudService(di);
                    HostRecord rec = vCloudService.getHostByUuid(host.getUuid());
                    hostService.store(rec, discoveryContext);
                } catch (Throwable t) {
                    markAs(host, INACCESSIBLE);
                    throw new VcloudDiscoveryServiceException(t);
                }
            } else {
                markAs(host, condition);
            }
        } catch (VcloudDiscoveryServiceException t) {
            throw t;
        } catch (Throwable t) {
            throw new VcloudDiscoveryServiceException(t);
        } finally {
            // Closing the vCloud session has its own try so a close failure is only reported and
            // does not replace the original exception or skip closing the ServiceInstance.
            if (vCloudService != null) {
                try {
                    vCloudService.close();
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }
            if (si != null) {
                si.close();
            }
        }
    }

    //---------------------------------------------------------------------------------------------
    //                                   Operations helper api
    //---------------------------------------------------------------------------------------------

    private void markAs(Host host, final CONDITION condition) throws Exception {
        // Reattaches the host inside a gr.write closure, sets its updated time to now and its
        // condition to the given value, then saves it.
        gr.write(() -> {
            Host esxHost = gr.reattach(host);
            esxHost.setUpdated(DatetimeUtils.getCurrentDatetime()).setCondition(condition);
            gr.save(esxHost);
        });
    }
}
