/*
 * Finds transporter hosts that carry Oracle RMAN deployment info and links them to discovery
 * items, all through the injected GenericResolver gr. getOracleRmanTransporters builds the base
 * list with a not-null criterion on oracleRmanDeploymentInfo. Of the two discovery-item lookups,
 * one scans that list for hosts by discovery item id and the other finds one host by matching its
 * host value. The two methods that take a TransporterHost do their work inside gr.readAndReturn
 * closures, which reattach the host before reading its deployment info.
 */
package com.company.product.hypervisors.oraclerman.transporter.core;

import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDiscoveryItem;
import com.company.product.hypervisors.oraclerman.transporter.core.model.OracleRmanDeploymentInfo;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.transporter.transporterHost.TransporterHostServiceException;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class OracleRmanTransporterHostService {
    @Autowired
    private GenericResolver gr;

    /**
     * Returns every RMAN transporter whose deployment info lists a discovery item with di's id.
     * When none match, the result is an empty list, not null.
     */
    @Transactional(readOnly = true)
    public List<TransporterHost> getTransportersByDi(OracleRmanDiscoveryItem di) throws OracleRmanTransporterHostServiceException {
        try {
            // di is passed through gr.reattach before its id is read, and the returned object
            // replaces the parameter.
            di = gr.reattach(di);
            List<TransporterHost> result = new ArrayList<TransporterHost>();
            List<TransporterHost> allTransporters = getOracleRmanTransporters();
            for ( TransporterHost th : allTransporters ){
                OracleRmanDeploymentInfo deploymentInfo = th.getOracleRmanDeploymentInfo();
                // A second guard beside the NOT_NULL filter criterion; hosts without deployment
                // info never reach the item scan.
                if ( deploymentInfo == null ){
                    continue;
                }
                List<OracleRmanDiscoveryItem> oracleRmanDiscoveryItems = deploymentInfo.getDiscoveryItems();
                boolean hasReferenceDiscoverItem = false;
                for ( OracleRmanDiscoveryItem discoveryItem : oracleRmanDiscoveryItems ){
                    // Compares by calling equals on di's id, so di needs a non-null id; one match
                    // is enough, hence the break.
                    if ( di.getId().equals(discoveryItem.getId())) {
                        hasReferenceDiscoverItem = true;
                        break;
                    }
                }
                if ( hasReferenceDiscoverItem ){
                    result.add(th);
                }
            }
            return result;
        } catch (Throwable t) {
            throw new OracleRmanTransporterHostServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    public TransporterHost getTransporterByDi(OracleRmanDiscoveryItem di) throws OracleRmanTransporterHostServiceException {
        try {
            di = gr.reattach(di);
            List<TransporterHost> allTransporters = getOracleRmanTransporters();
            for ( TransporterHost th : allTransporters ){
                OracleRmanDeploymentInfo deploymentInfo = th.getOracleRmanDeploymentInfo();
                if ( deploymentInfo == null ){
                    continue;
                }
                // th.getHost() must be non-null; otherwise the NullPointerException is wrapped
                // like any other failure.
                if ( th.getHost().equals(di.getHost())) {
                    return th;
                }
            }
            return null;
        } catch (Throwable t) {
            throw new OracleRmanTransporterHostServiceException(t);
        }
    }

    /**
     * Not transactional on its own and throws TransporterHostServiceException. Inside the two
     * lookups above, that exception is wrapped again by their catch blocks.
     */
    public List<TransporterHost> getOracleRmanTransporters() throws TransporterHostServiceException {
        try {
            Filter filter = Filter.create(FilterCriterion.create("oracleRmanDeploymentInfo", FilterCriterion.TYPE.NOT_NULL));
            return gr.getList(TransporterHost.class, filter).getList();
        } catch (Throwable t) {
            throw new TransporterHostServiceException(t);
        }
    }

    @SuppressWarnings("unchecked")
    public List<OracleRmanDiscoveryItem> getDiscoveryItems(final TransporterHost th) throws Exception {
        return (List<OracleRmanDiscoveryItem>) gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() {
                TransporterHost localTh = gr.reattach(th);
                if (localTh.getOracleRmanDeploymentInfo() != null) {
                    gr.initialize(localTh.getOracleRmanDeploymentInfo().getDiscoveryItems());
                    return (T) localTh.getOracleRmanDeploymentInfo().getDiscoveryItems();
                }
                return null;
            }
        });
    }

    @SuppressWarnings("unchecked")
    public OracleRmanDiscoveryItem getFirstDiscoveryItem(final TransporterHost th) throws Exception {
        return (OracleRmanDiscoveryItem) gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() {
                TransporterHost localTh = gr.reattach(th);
                if (localTh.getOracleRmanDeploymentInfo() != null) {
                    OracleRmanDiscoveryItem di = localTh.getOracleRmanDeploymentInfo().getDiscoveryItems().get(0);
                    return (T) gr.reattach(di);
                }
                return null;
            }
        });
    }
}
