/*
 * Finds the transporter hosts tied to physical machines and discovery items, and resolves lazily
 * loaded associations between them. Id lookups go through the DAO, and entity loading goes through
 * the generic resolver. Detached entities are reattached inside readAndReturn closures so that
 * their associations can be read. Most public methods wrap any failure in
 * PhysicalTransporterHostServiceException. getPhysicalTransporters uses
 * TransporterHostServiceException instead, and getPhysicalTransporterByHost does no wrapping at
 * all.
 */
package com.company.product.hypervisors.physical.transporter.core;

import com.company.product.hypervisors.physical.discovery.core.model.PhysicalDiscoveryItem;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalMachine;
import com.company.product.hypervisors.physical.transporter.core.model.PhysicalDeploymentInfo;
import com.company.product.hypervisors.physical.util.PhysicalUtils;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.transporter.transporterHost.TransporterHostServiceException;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class PhysicalTransporterHostService  {

    @Autowired
    private GenericResolver gr;

    @Autowired
    private PhysicalTransporterHostDao physicalTransporterHostDao;

    @Autowired
    @Qualifier("SettingsService")
    protected SettingsService settingsService;

    /**
     * Scans every transporter that has deployment info. Transporters without a deployment info or
     * a physical machine are skipped, and the rest are kept when their machine's discovery item
     * shares the same discovery item as di.
     */
    @Transactional(readOnly = true)
    public List<TransporterHost> getTransportersByDi(PhysicalDiscoveryItem di) throws PhysicalTransporterHostServiceException {
        try {
            di = gr.reattach(di);
            List<TransporterHost> result = new ArrayList<TransporterHost>();
            List<TransporterHost> allPhysicalTransporters = getPhysicalTransporters();
            for (TransporterHost th : allPhysicalTransporters) {
                PhysicalDeploymentInfo deploymentInfo = th.getPhysicalDeploymentInfo();
                if (deploymentInfo == null) {
                    continue;
                }
                if (deploymentInfo.getPhysicalMachine() == null) {
                    continue;
                }
                if (deploymentInfo.getPhysicalMachine().getDiscoveryItem().sharesSameDiscoveryItem(di)) {
                    result.add(th);
                }
            }
            return result;
        } catch (Throwable t) {
            throw new PhysicalTransporterHostServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    public Long getTransporterIdOnPhysicalMachine(PhysicalMachine pm) throws PhysicalTransporterHostServiceException {
        try {

            // The lookup by machine id comes first. The hostname fallback runs only when it finds
            // nothing and the "system.inventory.allow.duplicated" setting is true; the default is
            // false. So with the default, a machine with no linked host returns null even if
            // another machine with the same hostname has one.
            Long result = physicalTransporterHostDao.getTransporterIdByPhysicalMachineId(pm.getId());
            if (result == null) {
                boolean allowDuplicated = settingsService.getBooleanValue("system.inventory.allow.duplicated", false);
                if (allowDuplicated) {
                    result = physicalTransporterHostDao.getTransporterIdByPhysicalMachineHostname(pm.getHostnameOrIp());
                }
            }
            return result;
        } catch (Throwable t) {
            throw new PhysicalTransporterHostServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    public TransporterHost getTransporterOnPhysicalMachine(PhysicalMachine pm) throws PhysicalTransporterHostServiceException {
        try {
            Long transporterHostId = getTransporterIdOnPhysicalMachine(pm);
            // A null id returns null without a resolver lookup.
            return transporterHostId == null ?
                    null :
                    gr.get(TransporterHost.class, transporterHostId);
        } catch (Throwable t) {
            throw new PhysicalTransporterHostServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    public TransporterHost getProxyTransporterOnPhysicalMachine(final PhysicalMachine pm) throws PhysicalTransporterHostServiceException {
        try {
            // The machine and its discovery item are reattached inside the read closure, so the
            // discovery-item association is loaded while a session is open.
            PhysicalDiscoveryItem di = gr.readAndReturn(new ExecuteAndReturnClosure() {

                @Override
                public <T> T execute() {
                    PhysicalMachine localPm = gr.reattach(pm);
                    return gr.reattach(localPm.getDiscoveryItem());
                }
            });

            // Both branches return proxyTransporter, so a null result from getProxyTransporter
            // passes through unchanged.
            TransporterHost proxyTransporter = PhysicalUtils.getProxyTransporter(gr, di);
            return proxyTransporter == null ?
                    null :
                    proxyTransporter;
        } catch (Throwable t) {
            throw new PhysicalTransporterHostServiceException(t);
        }
    }

    public List<TransporterHost> getPhysicalTransporters() throws TransporterHostServiceException {
        try {
            // Only transporters with a non-null physicalDeploymentInfo are returned. The method is
            // not transactional itself.
            Filter filter = Filter.create(FilterCriterion.create("physicalDeploymentInfo", FilterCriterion.TYPE.NOT_NULL));
            return gr.getList(TransporterHost.class, filter).getList();
        } catch (Throwable t) {
            throw new TransporterHostServiceException(t);
        }
    }

    public TransporterHost getPhysicalTransporterByHost(String host) {
        // Matches on host and on the PHYSICAL type together.
        return gr.getSingleByAttribute(TransporterHost.class, null, "host", host, "type", TransporterHost.TYPE.PHYSICAL);
    }

    /**
     * Returns the reattached physical machine, or null when the transporter has no deployment
     * info.
     */
    public PhysicalMachine getPhysicalMachine(final TransporterHost th) throws Exception {
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() {
                TransporterHost localTh = gr.reattach(th);
                if (localTh.getPhysicalDeploymentInfo() != null) {
                    PhysicalMachine pm = localTh.getPhysicalDeploymentInfo().getPhysicalMachine();
                    return gr.reattach(pm);
                }
                return null;
            }
        });
    }

    /**
     * Returns the reattached discovery item of the transporter's machine, or null when there is no
     * deployment info.
     */
    public PhysicalDiscoveryItem getDiscoveryItem(final TransporterHost th) throws Exception {
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() {
                TransporterHost localTh = gr.reattach(th);
                if (localTh.getPhysicalDeploymentInfo() != null) {
                    PhysicalMachine pm = localTh.getPhysicalDeploymentInfo().getPhysicalMachine();
                    return gr.reattach(pm.getDiscoveryItem());
                }
                return null;
            }
        });
    }

}
