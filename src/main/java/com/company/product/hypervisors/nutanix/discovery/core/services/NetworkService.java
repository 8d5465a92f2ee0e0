/*
 * Keeps the stored Network records of a Nutanix discovery item in step with the cluster, and
 * creates or deletes networks on the cluster itself. Lookups and removal go through the
 * GenericResolver, keyed on the discoveryItem attribute. discover upserts one cluster network by
 * uuid, stamped with the refresh context's timestamp. createNetwork picks a random VLAN id above
 * the highest stored one before calling NetworksApi, while destroyNetwork builds its client from a
 * cluster. Each public method wraps any Throwable, errors included, in
 * NutanixDiscoveryServiceException.
 */
package com.company.product.hypervisors.nutanix.discovery.core.services;

import com.company.product.hypervisors.nutanix.discovery.core.exception.NutanixDiscoveryServiceException;
import com.company.product.hypervisors.nutanix.discovery.core.model.Network;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixCluster;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixDiscoveryItem;
import com.company.product.hypervisors.nutanix.discovery.core.operations.refresh.RefreshContext;
import com.company.product.hypervisors.nutanix.discovery.core.services.call.CreateNetworkRequest;
import com.company.product.hypervisors.nutanix.discovery.core.services.call.DestroyNetworkRequest;
import com.company.product.hypervisors.nutanix.discovery.core.services.call.DiscoverNetworkRequest;
import com.company.product.hypervisors.nutanix.util.NutanixUtils;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.i18n.Lang;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;

import io.swagger.client.api.NetworksApi;
import io.swagger.client.model.CreateDtoAcropolisNetworkConfigDTO;
import io.swagger.client.model.CreateDtoAcropolisReturnValueDTONetworkIdDTO;
import io.swagger.client.model.GetDtoAcropolisNetworkConfigDTO;

import java.util.List;

import nutanix.v2.ApiClient2;

import org.apache.commons.lang3.RandomUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service(value = "NutanixNetworkService")
public class NetworkService {

    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    @Autowired
    private GenericResolver gr;

    /**
     * Returns a list rather than a single network so callers can detect duplicate uuids; discover
     * treats more than one match as an error.
     */
    public List<Network> getByUuid(NutanixDiscoveryItem discoveryItem, String uuid)
            throws NutanixDiscoveryServiceException {
        try {
            return gr.getMultipleByAttribute(Network.class, null,
                    "discoveryItem", discoveryItem,
                    "uuid", uuid);
        } catch (Throwable e) {
            throw new NutanixDiscoveryServiceException(e);
        }
    }

    public List<Network> getByDiscoveryItem(NutanixDiscoveryItem discoveryItem) throws NutanixDiscoveryServiceException {
        try {
            return gr.getMultipleByAttribute(Network.class, null,
                    "discoveryItem", discoveryItem);
        } catch (Throwable e) {
            throw new NutanixDiscoveryServiceException(e);
        }
    }

    /**
     * Removes every stored network of the item in one resolver call.
     */
    public void removeByDiscoveryItem(NutanixDiscoveryItem discoveryItem) throws NutanixDiscoveryServiceException {
        try {
            gr.removeByAttribute(Network.class, null, "discoveryItem", discoveryItem);
        } catch (Throwable e) {
            throw new NutanixDiscoveryServiceException(e);
        }
    }


    /**
     * Upsert: no match creates a new record, one match updates it, and more matches throw. The
     * added timestamp is set only on creation while updated is set on every call, so added keeps
     * the first-seen time.
     */
    public Network discover(DiscoverNetworkRequest request)
            throws NutanixDiscoveryServiceException {
        try {
            GetDtoAcropolisNetworkConfigDTO nutanixNetwork = request.getNetwork();
            RefreshContext context = request.getRefreshContext();
            NutanixDiscoveryItem di = context.getDiscoveryItem();
            String name = nutanixNetwork.getName();
            // Logged before anything is saved, so the cluster's data is in the log even if the
            // save fails.
            alerter.l7info(Options.prefixedBy(di), "nutanix.services.network.start", name,nutanixNetwork.toString());

            String uuid = nutanixNetwork.getUuid();
            List<Network> networkList = getByUuid(context.getDiscoveryItem(), uuid);
            Network network;
            if (networkList.isEmpty()) {
                network = new Network()
                        .setUuid(uuid)
                        .setAdded(context.getTimestamp());
            } else if (networkList.size() == 1) {
                network = networkList.get(0);
            } else {
                throw new NutanixDiscoveryServiceException(
                        Lang.get("nutanix.services.network.duplicate.uuid", uuid));
            }

            // Name, VLAN id and owner are overwritten from the cluster on each call, and condition
            // is reset to NORMAL.
            network.setName(name)
                    .setDiscoveryItem(di)
                    .setVlanId(nutanixNetwork.getVlanId())
                    .setUpdated(context.getTimestamp())
                    .setCondition(Hierarchical.CONDITION.NORMAL);
            // The cast gives the lambda the Runnable type for gr.write. The save and the end log
            // run inside that call, and the same network object is returned.
            gr.write((Runnable) () -> {
                gr.save(network);
                alerter.l7info(Options.prefixedBy(di),
                        "nutanix.services.network.end", name, network.toString());

            });
            return network;

        } catch (Throwable t) {
            throw new NutanixDiscoveryServiceException(t);
        }
    }

    /**
     * Returns only the new network's uuid from the cluster; this method writes no local Network
     * record.
     */
    public String createNetwork(CreateNetworkRequest request) throws NutanixDiscoveryServiceException{
        try {
            NutanixDiscoveryItem discoveryItem = request.getDiscoveryItem();
            ApiClient2 apiClient = NutanixUtils.createApiClient(discoveryItem);
            CreateDtoAcropolisNetworkConfigDTO createRequest = new CreateDtoAcropolisNetworkConfigDTO();
            createRequest.setName(request.getNetworkName());
            createRequest.setAnnotation(request.getDescription());
            // The VLAN id is chosen only from the stored records of this discovery item, not from
            // what the cluster holds.
            createRequest.setVlanId(findFreeTemporaryVlanId(discoveryItem));
            NetworksApi networksApi = new NetworksApi(apiClient);
            CreateDtoAcropolisReturnValueDTONetworkIdDTO createResponse = networksApi.createNetwork(createRequest);
            String networkUuid =  createResponse.getNetworkUuid();
            return networkUuid;
        } catch (Throwable t) {
            throw new NutanixDiscoveryServiceException(t);
        }
    }

    /**
     * Unlike createNetwork, the client is built from a cluster through the resolver. Stored
     * Network records are left untouched.
     */
    public void destroyNetwork(DestroyNetworkRequest request) throws NutanixDiscoveryServiceException{
        try {
            NutanixCluster cluster = request.getCluster();
            ApiClient2 apiClient = NutanixUtils.createApiClient(gr, cluster);
            NetworksApi networksApi = new NetworksApi(apiClient);
            networksApi.deleteNetwork(request.getNetworkUuid(), null);
        } catch (Throwable t) {
            throw new NutanixDiscoveryServiceException(t);
        }
    }

    /**
     * Reads the stored network with the highest vlanId (descending order, one row) and returns a
     * random int above it. Example: highest stored 100 gives a value from 101 up to
     * Integer.MAX_VALUE - 1, since nextInt's upper bound is exclusive. With no networks, or a null
     * vlanId on that row, the base is 65000, so the result is at least 65001.
     */
    private Integer findFreeTemporaryVlanId(NutanixDiscoveryItem discoveryItem) {
        final int VLAN_ID_START = 65000;
        List<Network> networkWithMaxVlanId = gr.getMultipleByAttribute(Network.class,
                Restriction.desc("vlanId").max(1),
                "discoveryItem", discoveryItem);
        Integer vlanId;
        if (networkWithMaxVlanId.isEmpty()) {
            vlanId = VLAN_ID_START;
        } else {
            vlanId = networkWithMaxVlanId.get(0).getVlanId();
            if (vlanId == null) {
                vlanId = VLAN_ID_START;
            }
        }
        return RandomUtils.nextInt(vlanId+1, Integer.MAX_VALUE);
    }

    /**
     * Returns the first accessible network in the order the resolver yields them, or null when
     * none is accessible or none exist; runs in a read-only transaction.
     */
    @Transactional(readOnly = true)
    public Network getFirstAvailableNetwork(NutanixDiscoveryItem di) throws NutanixDiscoveryServiceException {
        try {
            List<Network> networks = getByDiscoveryItem(di);
            for (Network network : networks) {
                if (!network.isAccessible()) {
                    continue;
                }
                return network;
            }
            return null;
        } catch (Throwable t) {
            throw new NutanixDiscoveryServiceException(t);
        }
    }
}
