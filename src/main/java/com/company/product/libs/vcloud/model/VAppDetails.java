/*
 * Parses a vApp document into lists of machines and networks by searching the whole element tree
 * by local name, so namespace prefixes and nesting depth do not matter. Each nested class reads
 * one Vm or NetworkConfig element and uses the shared first helper to pick a matching descendant.
 * Parts that are absent leave their fields null instead of throwing.
 */
package com.company.product.libs.vcloud.model;

import com.company.product.libs.vcloud.service.connection.VcloudConnection;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import org.w3c.dom.Element;

/**
 * The document of a vApp: its virtual machines, each with its place on a vCenter, and its networks.
 */
@Getter
public class VAppDetails {

    private final List<VmDetails> vms = new ArrayList<>();
    private final List<NetworkDetails> networks = new ArrayList<>();

    public VAppDetails(Element vapp) {
        // descendants keeps document order, so vms follows the order of the Vm elements in the
        // document.
        for (Element vm : VcloudConnection.descendants(vapp, "Vm")) {
            vms.add(new VmDetails(vm));
        }
        for (Element config : VcloudConnection.descendants(vapp, "NetworkConfig")) {
            networks.add(new NetworkDetails(config));
        }
    }

    /**
     * A virtual machine of the vApp: its managed object id and the link to its vCenter, and its storage profile.
     */
    @Getter
    public static class VmDetails {

        private final String name;
        private final String href;
        private final String moRef;
        private final String vimServerHref;
        private final String storageProfileName;
        private final String storageProfileHref;

        VmDetails(Element vm) {
            this.name = VcloudConnection.attribute(vm, "name");
            this.href = VcloudConnection.attribute(vm, "href");
            // The search covers every depth inside this Vm, and the first VmVimObjectRef found is
            // used.
            Element vimRef = first(vm, "VmVimObjectRef");
            // Both vCenter fields stay null when the machine has no VmVimObjectRef.
            this.moRef = vimRef == null ? null : VcloudConnection.text(vimRef, "MoRef");
            // If the ref has no VimServerRef, first gives null and attribute turns a null element
            // into null, so this does not throw.
            this.vimServerHref = vimRef == null ? null : VcloudConnection.attribute(first(vimRef, "VimServerRef"), "href");
            Element profile = first(vm, "StorageProfile");
            // attribute accepts a null element, so a machine without StorageProfile gets a null
            // profile name and href.
            this.storageProfileName = VcloudConnection.attribute(profile, "name");
            this.storageProfileHref = VcloudConnection.attribute(profile, "href");
        }
    }

    /**
     * A network of the vApp and the network of the virtual datacenter it is connected to, if any.
     */
    @Getter
    public static class NetworkDetails {

        private final String name;
        private final String parentNetworkName;
        private final String parentNetworkHref;

        NetworkDetails(Element config) {
            this.name = VcloudConnection.attribute(config, "networkName");
            // Without a ParentNetwork element both parent fields are null, which is how an
            // unconnected network shows.
            Element parent = first(config, "ParentNetwork");
            this.parentNetworkName = VcloudConnection.attribute(parent, "name");
            this.parentNetworkHref = VcloudConnection.attribute(parent, "href");
        }
    }

    /**
     * Returns the first descendant of that local name in document order, or null when there is
     * none.
     */
    private static Element first(Element parent, String localName) {
        List<Element> found = VcloudConnection.descendants(parent, localName);
        return found.isEmpty() ? null : found.get(0);
    }
}
