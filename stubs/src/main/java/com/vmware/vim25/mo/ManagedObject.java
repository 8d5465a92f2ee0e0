/* Stand-in for the vim25 SOAP client of vSphere (a yavijava-style fork, not served by Maven Central): only the members this project calls. */
package com.vmware.vim25.mo;

import com.vmware.vim25.ManagedObjectNotFound;
import com.vmware.vim25.ManagedObjectReference;

/**
 * A client-side handle of one server object; its properties are read from the server on each call.
 */
public class ManagedObject {

    private final ServerConnection serverConnection;
    private final ManagedObjectReference mor;

    public ManagedObject(ServerConnection serverConnection, ManagedObjectReference mor) {
        this.serverConnection = serverConnection;
        this.mor = mor;
    }

    public ServerConnection getServerConnection() {
        return serverConnection;
    }

    public ManagedObjectReference getMOR() {
        return mor;
    }

    /**
     * The current value of a property, or null when the object or the property is not on the server.
     */
    public Object getCurrentProperty(String propertyName) {
        Inventory inventory = inventory();
        return inventory == null ? null : inventory.get(mor, propertyName);
    }

    Inventory inventory() {
        return serverConnection == null ? null : serverConnection.getInventory();
    }

    /**
     * The server's inventory, when this object is still on it.
     */
    Inventory existing() throws ManagedObjectNotFound {
        Inventory inventory = inventory();
        if (inventory == null || !inventory.exists(mor)) {
            throw new ManagedObjectNotFound("The object " + mor + " has already been deleted or has not been completely created");
        }
        return inventory;
    }

    ManagedObjectReference[] refs(String propertyName) {
        Object value = getCurrentProperty(propertyName);
        return value instanceof ManagedObjectReference[] ? (ManagedObjectReference[]) value : new ManagedObjectReference[0];
    }

    /**
     * A handle of the right class for a reference of this server.
     */
    ManagedEntity entity(ManagedObjectReference ref) {
        if (ref == null) {
            return null;
        }
        switch (ref.getType()) {
            case "VirtualMachine":
                return new VirtualMachine(serverConnection, ref);
            case "HostSystem":
                return new HostSystem(serverConnection, ref);
            case "Datacenter":
                return new Datacenter(serverConnection, ref);
            case "Datastore":
                return new Datastore(serverConnection, ref);
            case "Network":
                return new Network(serverConnection, ref);
            case "ResourcePool":
                return new ResourcePool(serverConnection, ref);
            case "ClusterComputeResource":
                return new ClusterComputeResource(serverConnection, ref);
            case "ComputeResource":
                return new ComputeResource(serverConnection, ref);
            case "StoragePod":
                return new StoragePod(serverConnection, ref);
            case "Folder":
                return new Folder(serverConnection, ref);
            default:
                return new ManagedEntity(serverConnection, ref);
        }
    }

    @SuppressWarnings("unchecked")
    <T extends ManagedEntity> T[] entities(String propertyName, T[] empty) {
        ManagedObjectReference[] refs = refs(propertyName);
        T[] result = java.util.Arrays.copyOf(empty, refs.length);
        for (int i = 0; i < refs.length; i++) {
            result[i] = (T) entity(refs[i]);
        }
        return result;
    }
}
