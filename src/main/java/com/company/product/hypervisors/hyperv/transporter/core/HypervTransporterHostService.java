/*
 * Looks up and edits the link between transporters and Hyper-V hosts, which runs through each
 * transporter's HypervDeploymentInfo and its host list. The two queries run HQL on the current
 * Hibernate session in read-only transactions. The edit reattaches the transporter through the
 * GenericResolver, filters its host list by id and saves it in a writable transaction. Every
 * failure is wrapped in HypervTransporterHostServiceException.
 */
package com.company.product.hypervisors.hyperv.transporter.core;

import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.hypervisors.hyperv.transporter.core.model.HypervDeploymentInfo;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The transporters installed on Hyper-V hosts, found through the hosts listed in their deployment info.
 */
@Service
public class HypervTransporterHostService {

    @Autowired
    private SessionFactory sessionFactory;

    /**
     * Used only by the edit, for reattach and save.
     */
    @Autowired
    private GenericResolver gr;

    /**
     * The transporter installed on the host, or null when it has none.
     */
    @Transactional(readOnly = true, rollbackFor = Throwable.class)
    public TransporterHost getTransporterOnHypervHost(HypervHost host) throws HypervTransporterHostServiceException {
        try {
            // Inner joins, so transporters without deployment info or without hosts never match.
            List<TransporterHost> list = sessionFactory.getCurrentSession()
                    .createQuery("SELECT th FROM TransporterHost th JOIN th.hypervDeploymentInfo di JOIN di.hypervHosts h WHERE h.id = :hostId", TransporterHost.class)
                    .setParameter("hostId", host.getId())
                    .list();
            // When several transporters list the host, the first row is taken; the query has no
            // ORDER BY, so which row comes first is not fixed.
            return list.isEmpty() ? null : list.get(0);
        } catch (Throwable t) {
            throw new HypervTransporterHostServiceException(t);
        }
    }

    /**
     * Null when the host has no transporter; exceptions from the lookup pass through unchanged.
     */
    public Long getTransporterIdOnHypervHost(HypervHost host) throws HypervTransporterHostServiceException {
        TransporterHost th = getTransporterOnHypervHost(host);
        return th == null ? null : th.getId();
    }

    /**
     * The transporters installed on any host of the discovery item, directly or through its cluster.
     */
    @Transactional(readOnly = true, rollbackFor = Throwable.class)
    public List<TransporterHost> getTransportersByDi(HypervDiscoveryItem di) throws HypervTransporterHostServiceException {
        try {
            // The LEFT JOIN keeps hosts that belong to no cluster, so they still match on their
            // own discovery item. DISTINCT keeps a transporter once when several of its hosts
            // match. The result is copied into a new ArrayList.
            return new ArrayList<>(sessionFactory.getCurrentSession()
                    .createQuery("SELECT DISTINCT th FROM TransporterHost th JOIN th.hypervDeploymentInfo di JOIN di.hypervHosts h LEFT JOIN h.cluster c"
                            + " WHERE h.discoveryItem.id = :diId OR c.discoveryItem.id = :diId", TransporterHost.class)
                    .setParameter("diId", di.getId())
                    .list());
        } catch (Throwable t) {
            throw new HypervTransporterHostServiceException(t);
        }
    }

    /**
     * Drops the hosts from the transporter's deployment info; a transporter left with no host keeps an empty list.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void removeHypervHostsFromDeploymentInfo(TransporterHost transporterHost, List<HypervHost> hosts) throws HypervTransporterHostServiceException {
        try {
            // The host list is edited on the reattached transporter, not on the instance passed
            // in.
            TransporterHost th = gr.reattach(transporterHost);
            HypervDeploymentInfo info = th.getHypervDeploymentInfo();
            // Without deployment info there is nothing to remove, and nothing is saved.
            if (info == null) {
                return;
            }
            // Matching is by id, so host instances loaded elsewhere still remove their entries.
            // Example: hosts with ids 1, 2 and 3 and a request for 2 and 4 leave 1 and 3.
            List<Long> ids = new ArrayList<>();
            hosts.forEach(h -> ids.add(h.getId()));
            info.getHypervHosts().removeIf(h -> ids.contains(h.getId()));
            // Because rollbackFor covers Throwable, a failure while saving rolls back the removal
            // with it.
            gr.save(th);
        } catch (Throwable t) {
            throw new HypervTransporterHostServiceException(t);
        }
    }
}
