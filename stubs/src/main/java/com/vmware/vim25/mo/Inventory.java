/* Stand-in for the vim25 SOAP client of vSphere (a yavijava-style fork, not served by Maven Central): only the members this project calls. */
package com.vmware.vim25.mo;

import com.vmware.vim25.AboutInfo;
import com.vmware.vim25.InvalidLogin;
import com.vmware.vim25.ManagedObjectReference;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

/**
 * The server side of this stand-in: one in-memory inventory per server host name. A server holds
 * its root folder and what the description file of its host gives ({@link InventoryFile}), read again
 * when the file has changed; the calls that create or register objects add to it through {@link #add},
 * and the tasks change it. Nothing is sent over the network.
 */
public class Inventory {

    private static final Map<String, Inventory> SERVERS = new ConcurrentHashMap<>();

    private final String host;
    private AboutInfo about = new AboutInfo();
    private final Map<String, Map<String, Object>> objects = new HashMap<>();
    private final Map<String, ManagedObjectReference> refs = new HashMap<>();
    private final ManagedObjectReference rootFolder;
    private final Map<String, String> tags = new java.util.LinkedHashMap<>();
    /**
     * The objects the description gave, by their type and key: an object keeps its id while its key stays.
     */
    private final Map<String, ManagedObjectReference> described = new HashMap<>();
    private String description;
    private String username;
    private String password;
    private int lastId;

    private Inventory(String host) {
        this.host = host;
        about.setName("VMware vCenter Server");
        about.setFullName("VMware vCenter Server 8.0.2");
        about.setVendor("VMware, Inc.");
        about.setVersion("8.0.2");
        about.setApiVersion("8.0.2.0");
        about.setApiType("VirtualCenter");
        about.setProductLineId("vpx");
        // The instance UUID is derived from the host name, so one name always gives the same UUID;
        // a real vCenter reports its own.
        about.setInstanceUuid(UUID.nameUUIDFromBytes(host.getBytes()).toString());
        rootFolder = add("Folder", null, "Datacenters");
    }

    /**
     * The inventory of the server reached under the given host name; it is made on first use, and
     * the description file is read again when it has changed.
     */
    public static Inventory of(String host) {
        Inventory inventory = SERVERS.computeIfAbsent(host.toLowerCase(), Inventory::new);
        InventoryFile.load(inventory);
        return inventory;
    }

    /**
     * The first login to a server sets its account; later logins must give the same one.
     */
    public synchronized void login(String username, String password) throws InvalidLogin {
        // The first login's account is accepted and kept whatever it is; a real vCenter checks the
        // credentials against its own accounts.
        if (this.username == null) {
            this.username = username;
            this.password = password;
        } else if (!Objects.equals(this.username, username) || !Objects.equals(this.password, password)) {
            throw new InvalidLogin("Cannot complete login due to an incorrect user name or password.");
        }
    }

    public String getHost() {
        return host;
    }

    public AboutInfo getAbout() {
        return about;
    }

    void setAbout(AboutInfo about) {
        this.about = about;
    }

    /**
     * The text of the description file last read, or null before the first reading.
     */
    String getDescription() {
        return description;
    }

    void setDescription(String description) {
        this.description = description;
    }

    /**
     * The tags of the server (id to name); an object lists the ids of its tags in its "tags" property.
     */
    public Map<String, String> getTags() {
        return tags;
    }

    public ManagedObjectReference getRootFolder() {
        return rootFolder;
    }

    /**
     * Adds an object of the given type under the parent (null for none) and gives its reference;
     * a folder parent lists it among its child entities.
     */
    public synchronized ManagedObjectReference add(String type, ManagedObjectReference parent, String name) {
        return add(type, parent, name, null);
    }

    /**
     * Adds an object as {@link #add(String, ManagedObjectReference, String)} does; one the description
     * gives has a key, its id is made from its type and key (so it stays across restarts), and when it
     * is there already it is taken again, with the properties it has, under the parent.
     */
    synchronized ManagedObjectReference add(String type, ManagedObjectReference parent, String name, String key) {
        ManagedObjectReference mor = key == null ? null : described.get(type + ":" + key);
        if (mor == null) {
            // An object from the description gets an id hashed from its type and key, kept to 31
            // bits by the shift and counted up past ids in use; a real server assigns ids itself.
            long hash = key == null ? 0 : UUID.nameUUIDFromBytes((type + ":" + key).getBytes(StandardCharsets.UTF_8)).getMostSignificantBits() >>> 33;
            String id;
            do {
                id = prefix(type) + "-" + (key == null ? ++lastId : hash++);
            } while (refs.containsKey(id));
            mor = new ManagedObjectReference(type, id);
            objects.put(id, new HashMap<>());
            refs.put(id, mor);
            if (key != null) {
                described.put(type + ":" + key, mor);
            }
        }
        objects.get(mor.getValue()).put("name", name);
        objects.get(mor.getValue()).put("parent", parent);
        if (parent != null && ("Folder".equals(parent.getType()) || "StoragePod".equals(parent.getType()))) {
            append(parent, "childEntity", mor);
        }
        return mor;
    }

    /**
     * Starts a new reading of the description: drops the links between the objects the last reading
     * gave, which the new one makes again, and gives those objects.
     */
    synchronized Set<ManagedObjectReference> unlinkDescribed() {
        Set<ManagedObjectReference> before = new HashSet<>(described.values());
        for (ManagedObjectReference mor : before) {
            for (Map.Entry<String, Object> e : objects.get(mor.getValue()).entrySet()) {
                if (e.getValue() instanceof ManagedObjectReference[]) {
                    e.setValue(Stream.of((ManagedObjectReference[]) e.getValue()).filter(ref -> !before.contains(ref))
                            .toArray(ManagedObjectReference[]::new));
                }
            }
        }
        return before;
    }

    /**
     * Adds a reference to an array property of an object, unless it is there.
     */
    public synchronized void append(ManagedObjectReference mor, String property, ManagedObjectReference item) {
        ManagedObjectReference[] old = (ManagedObjectReference[]) get(mor, property);
        List<ManagedObjectReference> list = new ArrayList<>();
        if (old != null) {
            list.addAll(List.of(old));
        }
        if (!list.contains(item)) {
            list.add(item);
        }
        set(mor, property, list.toArray(new ManagedObjectReference[0]));
    }

    public synchronized boolean exists(ManagedObjectReference mor) {
        return mor != null && objects.containsKey(mor.getValue());
    }

    /**
     * The value of a property or of a property path ("summary.capacity"), or null when the object or
     * the property is not there.
     */
    public synchronized Object get(ManagedObjectReference mor, String property) {
        Map<String, Object> props = mor == null ? null : objects.get(mor.getValue());
        String[] path = property.split("\\.");
        Object value = props == null ? null : props.get(path[0]);
        for (int i = 1; i < path.length && value != null; i++) {
            try {
                value = value.getClass().getField(path[i]).get(value);
            } catch (ReflectiveOperationException e) {
                return null;
            }
        }
        return value;
    }

    /**
     * The names of the performance counters the objects have samples of ("counters"), sorted; a
     * counter's key is its place in this list, from 1.
     */
    @SuppressWarnings("unchecked")
    synchronized List<String> getCounterNames() {
        java.util.SortedSet<String> names = new java.util.TreeSet<>();
        for (Map<String, Object> props : objects.values()) {
            if (props.get("counters") != null) {
                names.addAll(((Map<String, String>) props.get("counters")).keySet());
            }
        }
        return new ArrayList<>(names);
    }

    public synchronized void set(ManagedObjectReference mor, String property, Object value) {
        Map<String, Object> props = objects.get(mor.getValue());
        if (props != null) {
            props.put(property, value);
        }
    }

    /**
     * Removes an object, its children and every reference to it in the array properties of the others.
     */
    public synchronized void remove(ManagedObjectReference mor) {
        Object children = get(mor, "childEntity");
        if (children instanceof ManagedObjectReference[]) {
            for (ManagedObjectReference child : (ManagedObjectReference[]) children) {
                remove(child);
            }
        }
        objects.remove(mor.getValue());
        refs.remove(mor.getValue());
        described.values().remove(mor);
        for (Map<String, Object> props : objects.values()) {
            for (Map.Entry<String, Object> e : props.entrySet()) {
                if (e.getValue() instanceof ManagedObjectReference[]) {
                    List<ManagedObjectReference> list = new ArrayList<>(List.of((ManagedObjectReference[]) e.getValue()));
                    if (list.remove(mor)) {
                        e.setValue(list.toArray(new ManagedObjectReference[0]));
                    }
                }
            }
        }
    }

    /**
     * The reference of the object with the given id, or null when there is none.
     */
    public synchronized ManagedObjectReference find(String value) {
        return refs.get(value);
    }

    private static String prefix(String type) {
        switch (type) {
            case "VirtualMachine":
                return "vm";
            case "HostSystem":
                return "host";
            case "Datacenter":
                return "datacenter";
            case "Datastore":
                return "datastore";
            case "Network":
                return "network";
            case "ResourcePool":
                return "resgroup";
            case "ClusterComputeResource":
                return "domain-c";
            case "ComputeResource":
                return "domain-s";
            case "StoragePod":
                return "group-p";
            case "Task":
                return "task";
            case "VirtualMachineSnapshot":
                return "snapshot";
            default:
                return "group";
        }
    }
}
