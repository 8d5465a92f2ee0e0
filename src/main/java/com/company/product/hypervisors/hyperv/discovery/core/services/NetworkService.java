/*
 * Keeps database records of the Hyper-V virtual ethernet switches on a host, and creates or
 * removes those switches on the host itself. discover takes one switch's setting data from a
 * refresh, looks up stored records by host and instance ID through getByUuid, then inserts or
 * updates a single record stamped with the refresh timestamp. createNetwork and destroyNetwork
 * open a Hyper-V service for the host and call its switch management service; neither reads nor
 * writes stored records. Every public method rethrows any failure wrapped in
 * HypervDiscoveryServiceException.
 */
package com.company.product.hypervisors.hyperv.discovery.core.services;

import com.company.product.hypervisors.hyperv.discovery.core.exception.HypervDiscoveryServiceException;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.hypervisors.hyperv.discovery.core.model.Network;
import com.company.product.hypervisors.hyperv.discovery.core.operations.refresh.RefreshContext;
import com.company.product.hypervisors.hyperv.discovery.core.services.call.CreateNetworkRequest;
import com.company.product.hypervisors.hyperv.discovery.core.services.call.DestroyNetworkRequest;
import com.company.product.hypervisors.hyperv.discovery.core.services.call.NetworkDiscoveryRequest;
import com.company.product.hypervisors.hyperv.util.HypervUtils;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.i18n.Lang;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;

import intel.management.wsman.core.model.hyperv.Msvm_VirtualEthernetSwitch;
import intel.management.wsman.core.model.hyperv.Msvm_VirtualEthernetSwitchSettingData;
import intel.management.wsman.core.model.types.InstanceId;
import intel.management.wsman.core.services.HypervService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("HypervNetworkService")
public class NetworkService {

    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    @Autowired
    private GenericResolver gr;


    /**
     * Returns every record matching both host and uuid, in no set order; discover reads an empty
     * list as a new switch and more than one entry as an error.
     */
    public List<Network> getByUuid(HypervHost host, String uuid) throws HypervDiscoveryServiceException {
        try {
            return gr.getMultipleByAttribute(Network.class, null, "host", host, "uuid", uuid);

        } catch (Throwable e) {
            throw new HypervDiscoveryServiceException(e);
        }
    }

    @Transactional(
            readOnly = true
    )
    public List<Network> getByHost(final HypervHost host) throws HypervDiscoveryServiceException {
        try {
            // Results come back sorted by name ascending.
            return gr.getMultipleByAttribute(Network.class, Restriction.NAME_ASC_CI, "host", host);

        } catch (Throwable t) {
            throw new HypervDiscoveryServiceException(t);
        }
    }

    public Network discover(NetworkDiscoveryRequest request) throws HypervDiscoveryServiceException {
        try {
            final Msvm_VirtualEthernetSwitchSettingData hypervNetwork = request.getNetwork();
            final RefreshContext context = request.getRefreshContext();
            final HypervDiscoveryItem di = context.getDiscoveryItem();

            final String name = hypervNetwork.getElementName();
            alerter.l7info(Options.prefixedBy(new Identifiable[]{di}), "hyperv.services.network.start", name, hypervNetwork.toString());

            // The switch's instance ID is the key that ties a stored record to the switch across
            // refreshes.
            final String uuid = hypervNetwork.getInstanceID();

            final List<Network> networkList = getByUuid(context.getHost(), uuid);
            final Network network;
            // Only a new record gets the added timestamp, so a found record keeps the time it was
            // first discovered.
            if (networkList.isEmpty()) {
                network = new Network()
                        .setUuid(uuid)
                        .setHost(context.getHost())
                        .setAdded(context.getTimestamp());
            } else if (networkList.size() == 1) {
                network = networkList.get(0);
            } else {
                // Two or more records for one host and uuid stop this discovery; the exception is
                // caught below and wrapped a second time.
                throw new HypervDiscoveryServiceException(Lang.get("hyperv.services.network.duplicate.uuid", uuid));
            }
            // Runs for both new and found records, so every discovery overwrites the name and
            // resets the condition to NORMAL.
            network.setName(name)
                    .setUpdated(context.getTimestamp())
                    .setCondition(Hierarchical.CONDITION.NORMAL);
            // The end message is logged inside the write block, only after the save has returned
            // without error.
            gr.write(() -> {
                gr.save(network);
                alerter.l7info(Options.prefixedBy(new Identifiable[]{di}), "hyperv.services.network.end", name, network.toString());
            });
            // Returns the instance that was saved, not the value gr.save would return.
            return network;
        } catch (Throwable t) {
            throw new HypervDiscoveryServiceException(t);
        }
    }

    public String createNetwork(CreateNetworkRequest request) throws HypervDiscoveryServiceException {
        try {
            final HypervHost host = request.getHost();
            final HypervService hypervService = HypervUtils.createHypervService(gr, host);

            // The notes array always has one element, the description, even when that description
            // is null.
            final Msvm_VirtualEthernetSwitchSettingData switchInfo =
                    new Msvm_VirtualEthernetSwitchSettingData()
                            .setElementName(request.getNetworkName())
                            .setNotes(new String[]{request.getDescription()});
            final Msvm_VirtualEthernetSwitch virtualEthernetSwitch =
                    hypervService.getMsvm_VirtualEthernetSwitchManagementService().defineSystem(switchInfo, null);
            // Only the ID string is returned; no record is saved, so the switch gets a record when
            // a later discover sees it.
            return InstanceId.fromName(virtualEthernetSwitch.getName()).getInstanceId();
        } catch (Throwable t) {
            throw new HypervDiscoveryServiceException(t);
        }
    }

    public void destroyNetwork(DestroyNetworkRequest request) throws HypervDiscoveryServiceException {
        try {
            final HypervHost host = request.getHost();
            final HypervService hypervService = HypervUtils.createHypervService(gr, host);

            // The uuid is parsed with fromInstanceId, the reverse of the conversion at the end of
            // createNetwork.
            final InstanceId networkIdentifier =
                    InstanceId.fromInstanceId(request.getNetworkUuid());
            // Removes the switch on the host only; any stored record for it is left in place.
            hypervService.getMsvm_VirtualEthernetSwitchManagementService().destroySystem(networkIdentifier);
        } catch (Throwable t) {
            throw new HypervDiscoveryServiceException(t);
        }
    }
}
