/* Stand-in for the vim25 SOAP client of vSphere (a yavijava-style fork, not served by Maven Central): the description file a server's inventory is loaded from. */
package com.vmware.vim25.mo;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.vmware.vim25.AboutInfo;
import com.vmware.vim25.ClusterIoFilterInfo;
import com.vmware.vim25.DatastoreInfo;
import com.vmware.vim25.DatastoreSummary;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.VirtualMachineConfigOptionDescriptor;
import com.vmware.vim25.VirtualMachineRuntimeInfo;
import com.vmware.vim25.VirtualMachineSummary;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Loads the inventory of a server from the file its user describes it in, {@code userdata/vsphere/<host name>.json}
 * under the working directory (the install root); a server without a file holds only its root folder.
 * <p>
 * The file holds "datacenters"; each has "datastores", "networks", "clusters" (with "hosts" and "resourcePools"),
 * standalone "hosts" (with "resourcePools") and "vms". Every object has a "name" (referred to by it, so names are
 * unique) and may have a "folder" path ("a/b") under the folder of its kind, "tags" (tag names) and "counters"
 * (performance counter "group.name.ROLLUP" to samples, oldest first). A host or VM lists the "datastores" and
 * "networks" it uses; a VM names its "host" and may name its "resourcePool". Any other key is the vim25 property
 * of that name, in the shape of its data object ("summary", "runtime", "config", "guest", ...): references are
 * names, and a data object of a subtype says which in "_type" ("VirtualDisk"). An optional "about" replaces the
 * server's AboutInfo.
 * <p>
 * The file is read again when its text has changed: an object keeps its id while its name stays (a folder or other object
 * it has no name for, while its parent and name stay), the objects it no longer gives are removed, and the objects the
 * code added stay, with their links.
 */
final class InventoryFile {

    private static final File FOLDER = new File("userdata/vsphere");
    private static final Set<String> KEYS = Set.of("name", "folder", "datastores", "networks", "clusters", "hosts", "resourcePools",
            "vms", "host", "resourcePool", "tags", "counters");
    /**
     * The properties that no getter of the stand-in reads, only property paths.
     */
    private static final Map<String, Class<?>> PATH_ONLY = Map.of("summary", VirtualMachineSummary.class, "info", DatastoreInfo.class,
            "configOptionDescriptor", VirtualMachineConfigOptionDescriptor[].class, "ioFilterInfo", ClusterIoFilterInfo[].class);

    private final Inventory inventory;
    private final Map<String, ManagedObjectReference> byName = new HashMap<>();
    private final Map<ManagedObjectReference, JsonObject> described = new LinkedHashMap<>();
    private final Map<ManagedObjectReference, ManagedObjectReference> rootPools = new HashMap<>();
    private final Set<ManagedObjectReference> made = new HashSet<>();
    private final Gson gson;

    private InventoryFile(Inventory inventory) {
        this.inventory = inventory;
        this.gson = new GsonBuilder().registerTypeAdapter(ManagedObjectReference.class, new TypeAdapter<ManagedObjectReference>() {
            @Override
            public void write(JsonWriter out, ManagedObjectReference value) {
                throw new UnsupportedOperationException();
            }

            @Override
            public ManagedObjectReference read(JsonReader in) throws IOException {
                return ref(in.nextString());
            }
        }).registerTypeAdapterFactory(new SubtypeFactory()).create();
    }

    /**
     * Fills the inventory from the file of its host, when there is one and it has changed since it was last read.
     */
    static void load(Inventory inventory) {
        File file = new File(FOLDER, inventory.getHost() + ".json");
        try {
            String text = file.isFile() ? Files.readString(file.toPath(), StandardCharsets.UTF_8) : "{}";
            synchronized (inventory) {
                if (!text.equals(inventory.getDescription())) {
                    new InventoryFile(inventory).load(JsonParser.parseString(text).getAsJsonObject());
                    inventory.setDescription(text);
                }
            }
        } catch (IOException | RuntimeException e) {
            throw new IllegalStateException("The description " + file + " cannot be read: " + e.getMessage(), e);
        }
    }

    private void load(JsonObject root) {
        Set<ManagedObjectReference> before = inventory.unlinkDescribed();
        if (root.has("about")) {
            inventory.setAbout(gson.fromJson(root.get("about"), AboutInfo.class));
        }
        for (JsonElement element : array(root, "datacenters")) {
            JsonObject desc = element.getAsJsonObject();
            ManagedObjectReference dc = create("Datacenter", folder(inventory.getRootFolder(), desc), desc);
            Map<String, ManagedObjectReference> folders = new HashMap<>();
            for (String kind : List.of("host", "vm", "datastore", "network")) {
                folders.put(kind, add("Folder", dc, kind, dc.getValue() + "/" + kind));
                inventory.set(dc, kind + "Folder", folders.get(kind));
            }
            for (JsonElement ds : array(desc, "datastores")) {
                inventory.append(dc, "datastore", create("Datastore", folder(folders.get("datastore"), ds.getAsJsonObject()), ds.getAsJsonObject()));
            }
            for (JsonElement net : array(desc, "networks")) {
                inventory.append(dc, "network", create("Network", folder(folders.get("network"), net.getAsJsonObject()), net.getAsJsonObject()));
            }
            for (JsonElement cluster : array(desc, "clusters")) {
                JsonObject clusterDesc = cluster.getAsJsonObject();
                ManagedObjectReference cr = create("ClusterComputeResource", folder(folders.get("host"), clusterDesc), clusterDesc);
                computeResource(cr, array(clusterDesc, "hosts"), array(clusterDesc, "resourcePools"));
            }
            for (JsonElement host : array(desc, "hosts")) {
                JsonObject hostDesc = host.getAsJsonObject();
                ManagedObjectReference cr = add("ComputeResource", folder(folders.get("host"), hostDesc), name(hostDesc), name(hostDesc));
                JsonArray hosts = new JsonArray();
                hosts.add(hostDesc);
                computeResource(cr, hosts, array(hostDesc, "resourcePools"));
            }
            for (JsonElement vm : array(desc, "vms")) {
                create("VirtualMachine", folder(folders.get("vm"), vm.getAsJsonObject()), vm.getAsJsonObject());
            }
        }
        described.forEach(this::describe);
        for (ManagedObjectReference ref : before) {
            if (!made.contains(ref)) {
                inventory.remove(ref);
            }
        }
    }

    private void computeResource(ManagedObjectReference cr, JsonArray hosts, JsonArray pools) {
        ManagedObjectReference rootPool = add("ResourcePool", cr, "Resources", cr.getValue() + "/Resources");
        inventory.set(cr, "resourcePool", rootPool);
        for (JsonElement host : hosts) {
            ManagedObjectReference ref = create("HostSystem", cr, host.getAsJsonObject());
            inventory.append(cr, "host", ref);
            rootPools.put(ref, rootPool);
        }
        pools(rootPool, pools);
    }

    private void pools(ManagedObjectReference parent, JsonArray pools) {
        for (JsonElement pool : pools) {
            ManagedObjectReference ref = create("ResourcePool", parent, pool.getAsJsonObject());
            inventory.append(parent, "resourcePool", ref);
            pools(ref, array(pool.getAsJsonObject(), "resourcePools"));
        }
    }

    private ManagedObjectReference create(String type, ManagedObjectReference parent, JsonObject desc) {
        ManagedObjectReference ref = add(type, parent, name(desc), name(desc));
        if (byName.put(name(desc), ref) != null) {
            throw new JsonParseException("The name " + name(desc) + " is given twice");
        }
        described.put(ref, desc);
        return ref;
    }

    private ManagedObjectReference add(String type, ManagedObjectReference parent, String name, String key) {
        ManagedObjectReference ref = inventory.add(type, parent, name, key);
        made.add(ref);
        return ref;
    }

    /**
     * The folder the path of the description names under the base folder; missing folders are made.
     */
    private ManagedObjectReference folder(ManagedObjectReference base, JsonObject desc) {
        ManagedObjectReference folder = base;
        for (String segment : desc.has("folder") ? desc.get("folder").getAsString().split("/") : new String[0]) {
            folder = add("Folder", folder, segment, folder.getValue() + "/" + segment);
        }
        return folder;
    }

    /**
     * Sets the properties the description gives, then the links between the object and the ones it names.
     */
    private void describe(ManagedObjectReference ref, JsonObject desc) {
        for (Map.Entry<String, JsonElement> entry : desc.entrySet()) {
            if (!KEYS.contains(entry.getKey())) {
                // A property is typed from the stub's getter or PATH_ONLY, so one the real object
                // has but this stub lacks is refused here.
                inventory.set(ref, entry.getKey(), gson.fromJson(entry.getValue(), propertyType(ref.getType(), entry.getKey())));
            }
        }
        if (inventory.get(ref, "summary") instanceof DatastoreSummary) {
            // the summary of a datastore carries its name and reference
            ((DatastoreSummary) inventory.get(ref, "summary")).setName(name(desc));
            ((DatastoreSummary) inventory.get(ref, "summary")).setDatastore(ref);
        }
        boolean host = "HostSystem".equals(ref.getType());
        for (String kind : host || "VirtualMachine".equals(ref.getType()) ? List.of("datastore", "network") : List.<String>of()) {
            for (JsonElement name : array(desc, kind + "s")) {
                ManagedObjectReference target = ref(name.getAsString());
                inventory.append(ref, kind, target);
                inventory.append(target, host ? "host" : "vm", ref);
                if (host) {
                    ManagedObjectReference cr = (ManagedObjectReference) inventory.get(ref, "parent");
                    inventory.append(cr, kind, target);
                }
            }
        }
        if (desc.has("host")) {
            ManagedObjectReference hostRef = ref(desc.get("host").getAsString());
            VirtualMachineRuntimeInfo runtime = (VirtualMachineRuntimeInfo) inventory.get(ref, "runtime");
            if (runtime == null) {
                runtime = new VirtualMachineRuntimeInfo();
                inventory.set(ref, "runtime", runtime);
            }
            runtime.setHost(hostRef);
            inventory.append(hostRef, "vm", ref);
            ManagedObjectReference pool = desc.has("resourcePool") ? ref(desc.get("resourcePool").getAsString()) : rootPools.get(hostRef);
            inventory.set(ref, "resourcePool", pool);
            inventory.append(pool, "vm", ref);
        }
        List<String> tagIds = new ArrayList<>();
        for (JsonElement tag : array(desc, "tags")) {
            String id = "urn:vmomi:InventoryServiceTag:" + UUID.nameUUIDFromBytes(tag.getAsString().getBytes(StandardCharsets.UTF_8)) + ":GLOBAL";
            inventory.getTags().put(id, tag.getAsString());
            tagIds.add(id);
        }
        inventory.set(ref, "tags", tagIds.toArray(new String[0]));
        if (desc.has("counters")) {
            Map<String, String> counters = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> counter : desc.getAsJsonObject("counters").entrySet()) {
                JsonElement samples = counter.getValue();
                counters.put(counter.getKey(), samples.isJsonArray() ? String.join(",", gson.fromJson(samples, String[].class)) : samples.getAsString());
            }
            inventory.set(ref, "counters", counters);
        }
    }

    /**
     * The class of a property: what the stand-in's getter of it gives, or the data object its path reads.
     */
    private static Class<?> propertyType(String type, String property) {
        try {
            return Class.forName("com.vmware.vim25.mo." + type)
                    .getMethod("get" + Character.toUpperCase(property.charAt(0)) + property.substring(1)).getReturnType();
        } catch (ReflectiveOperationException e) {
            if (PATH_ONLY.containsKey(property)) {
                return PATH_ONLY.get(property);
            }
            throw new JsonParseException("A " + type + " has no property " + property);
        }
    }

    private ManagedObjectReference ref(String name) {
        ManagedObjectReference ref = byName.get(name);
        if (ref == null) {
            throw new JsonParseException("No object is named " + name);
        }
        return ref;
    }

    private static String name(JsonObject desc) {
        return desc.get("name").getAsString();
    }

    private static JsonArray array(JsonObject desc, String key) {
        return desc.has(key) ? desc.getAsJsonArray(key) : new JsonArray();
    }

    /**
     * Reads a vim25 data object as the subtype its "_type" names, when it names one.
     */
    private static class SubtypeFactory implements TypeAdapterFactory {
        @Override
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
            Class<? super T> raw = type.getRawType();
            if (!raw.getName().startsWith("com.vmware.vim25.") || raw.isEnum() || raw.isArray() || raw == ManagedObjectReference.class) {
                return null;
            }
            TypeAdapterFactory self = this;
            return new TypeAdapter<T>() {
                @Override
                public void write(JsonWriter out, T value) {
                    throw new UnsupportedOperationException();
                }

                @Override
                @SuppressWarnings("unchecked")
                public T read(JsonReader in) {
                    JsonElement json = JsonParser.parseReader(in);
                    Class<?> actual = raw;
                    if (json.isJsonObject() && json.getAsJsonObject().has("_type")) {
                        try {
                            actual = Class.forName("com.vmware.vim25." + json.getAsJsonObject().get("_type").getAsString());
                        } catch (ClassNotFoundException e) {
                            throw new JsonParseException("No data object type " + json.getAsJsonObject().get("_type").getAsString());
                        }
                    }
                    return (T) gson.getDelegateAdapter(self, TypeToken.get(actual)).fromJsonTree(json);
                }
            };
        }
    }
}
