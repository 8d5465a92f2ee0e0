/*
 * Builds a fresh Spring context for each test from the discovery classes and an in-memory H2
 * database. Every other autowired dependency is filled with an empty instance. Each test then
 * creates and refreshes a discovery item against an inventory built in code. setUp registers a
 * hand-made lock service and the empty instances before it refreshes the context, because Spring
 * wires only singletons that are present at refresh. Each test builds its server with Inventory.of
 * under its own host name, refreshes it through refresh, and reads the results through
 * GenericResolver inside read or write calls. tearDown closes the context, which drops the schema.
 */
package com.company.product.hypervisors.vmware.discovery.core.operations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.company.product.hypervisors.vmware.discovery.core.call.CreateVmwareDiscoveryItemRequest;
import com.company.product.hypervisors.vmware.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.vmware.discovery.core.identification.VmwareIdentificationService;
import com.company.product.hypervisors.vmware.discovery.core.merge.StandaloneEsxHostMergerImpl;
import com.company.product.hypervisors.vmware.discovery.core.model.Cluster;
import com.company.product.hypervisors.vmware.discovery.core.model.Datacenter;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.discovery.core.parse.VmwareUniquenessDetector;
import com.company.product.hypervisors.vmware.discovery.core.services.ClusterService;
import com.company.product.hypervisors.vmware.discovery.core.services.DatacenterService;
import com.company.product.hypervisors.vmware.discovery.core.services.DatastoreClusterService;
import com.company.product.hypervisors.vmware.discovery.core.services.DatastoreService;
import com.company.product.hypervisors.vmware.discovery.core.services.FolderService;
import com.company.product.hypervisors.vmware.discovery.core.services.NetworkService;
import com.company.product.hypervisors.vmware.discovery.core.services.ResourcePoolService;
import com.company.product.hypervisors.vmware.discovery.core.services.TagService;
import com.company.product.hypervisors.vmware.discovery.core.services.VirtualCenterService;
import com.company.product.hypervisors.vmware.discovery.core.services.VmwareDiscoveryItemService;
import com.company.product.hypervisors.vmware.discovery.core.services.esx.EsxHostService;
import com.company.product.hypervisors.vmware.discovery.core.services.faultTolerance.FaultToleranceService;
import com.company.product.hypervisors.vmware.discovery.core.services.vm.VirtualMachineDao;
import com.company.product.hypervisors.vmware.discovery.core.services.vm.VirtualMachineService;
import com.company.product.hypervisors.vmware.inventory.facade.type.VmwareInventoryTypeProvider;
import com.company.product.hypervisors.vmware.monitoring.metric.core.VmwareMonitoringDataAggregateService;
import com.company.product.hypervisors.vmware.monitoring.metric.core.dao.MonitoringCollectedDataDao;
import com.company.product.hypervisors.vmware.monitoring.metric.core.model.MonitoringCollectedData;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.util.lock.LockServiceImpl;
import com.company.product.utils.hibernate.encryption.DatabaseEncryptionUtils;
import com.vmware.vim25.DatastoreSummary;
import com.vmware.vim25.HostHardwareSummary;
import com.vmware.vim25.HostListSummary;
import com.vmware.vim25.HostRuntimeInfo;
import com.vmware.vim25.HostSystemConnectionState;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.VirtualMachineConfigInfo;
import com.vmware.vim25.VirtualMachineFileInfo;
import com.vmware.vim25.VirtualMachinePowerState;
import com.vmware.vim25.VirtualMachineRuntimeInfo;
import com.vmware.vim25.mo.Inventory;
import com.vmware.vim25.mo.ServiceInstance;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.sql.DataSource;

import org.hibernate.SessionFactory;
import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.objenesis.ObjenesisStd;
import org.springframework.orm.hibernate5.HibernateTransactionManager;
import org.springframework.orm.hibernate5.LocalSessionFactoryBuilder;
import org.springframework.stereotype.Component;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.EnableTransactionManagement;

/**
 * Adds a vCenter held by the vim25 stand-in and refreshes it: the walk stores its datacenter, cluster, host, pool,
 * datastore, network and machine, each under the right parent; then reads what is stored of it, and aggregates collected
 * monitoring data. The discovery classes run as Spring joins them, on an in-memory database; the services outside
 * discovery are left empty, as the walk of a new item does not call them.
 */
public class RefreshDiscoveryItemOperationTest {

    /**
     * Host name for the first test; the other tests pass names of their own to createServer and
     * refresh.
     */
    private static final String SERVER = "vc.walk.test";

    private static final List<Class<?>> DISCOVERY = Arrays.asList(RefreshDiscoveryItemOperation.class, ManageDiscoveryItemOperation.class,
            MarkInventoryItemsOperation.class, FilterRemoveListOperation.class, RemoveNotFoundItemsOperation.class,
            VmwareUniquenessDetector.class, VmwareIdentificationService.class, StandaloneEsxHostMergerImpl.class,
            VmwareDiscoveryItemService.class, VirtualCenterService.class, DatacenterService.class, FolderService.class,
            ClusterService.class, EsxHostService.class, ResourcePoolService.class, DatastoreService.class,
            DatastoreClusterService.class, NetworkService.class, VirtualMachineService.class, TagService.class,
            VmwareInventoryTypeProvider.class, FaultToleranceService.class, VirtualMachineDao.class,
            VmwareMonitoringDataAggregateService.class, MonitoringCollectedDataDao.class);

    /**
     * proxyTargetClass makes the transactional proxies subclasses of the beans, so getBean with a
     * concrete class, as the tests use it, still finds them.
     */
    @Configuration
    @EnableTransactionManagement(proxyTargetClass = true)
    static class Database {
        @Bean
        DataSource dataSource() {
            // DB_CLOSE_DELAY=-1 keeps the in-memory database alive for the life of the JVM.
            // DriverManagerDataSource opens a new connection for each request, so without this
            // setting the data would vanish whenever the last connection closed.
            return new DriverManagerDataSource("jdbc:h2:mem:vmwarewalk;DB_CLOSE_DELAY=-1");
        }

        @Bean
        SessionFactory sessionFactory(DataSource dataSource) {
            // Maps every entity under com.company.product. With create-drop, the schema is created
            // when the factory is built and dropped when the context closes. The second-level
            // cache is off, so no entity is served from a cache shared across sessions.
            return new LocalSessionFactoryBuilder(dataSource).scanPackages("com.company.product")
                    .setProperty("hibernate.dialect", "org.hibernate.dialect.H2Dialect")
                    .setProperty("hibernate.hbm2ddl.auto", "create-drop")
                    .setProperty("hibernate.cache.use_second_level_cache", "false")
                    .buildSessionFactory();
        }

        @Bean
        HibernateTransactionManager transactionManager(SessionFactory sessionFactory) {
            return new HibernateTransactionManager(sessionFactory);
        }
    }

    /**
     * A new context for each test, closed in tearDown.
     */
    private AnnotationConfigApplicationContext context;
    /**
     * Entity access taken from the context; the tests use it only inside read or write calls.
     */
    private GenericResolver gr;

    @Before
    public void setUp() throws Exception {
        // Set before the context starts, so it is in place before any entity is written.
        DatabaseEncryptionUtils.setPassword("walk");
        context = new AnnotationConfigApplicationContext();
        // LockServiceImpl is built by hand, and its private alerter is set by reflection to an
        // interface proxy that answers with defaults. It is registered as lockService before
        // registerPlaceholders runs, so that method finds the name taken and adds nothing for it.
        LockServiceImpl lockService = new LockServiceImpl();
        Field alerter = LockServiceImpl.class.getDeclaredField("alerter");
        alerter.setAccessible(true);
        alerter.set(lockService, placeholder(com.company.product.services.util.logging.Alerter.class));
        context.getBeanFactory().registerSingleton("lockService", lockService);
        registerPlaceholders();
        context.register(Database.class, GenericResolver.class);
        // GenericResolver is registered apart from DISCOVERY, which is why providedByDiscovery
        // counts it as supplied.
        context.register(DISCOVERY.toArray(new Class<?>[0]));
        context.refresh();
        gr = context.getBean(GenericResolver.class);
    }

    @After
    public void tearDown() {
        context.close();
    }

    /**
     * Every injected service that discovery does not bring itself gets an empty instance (or, for an interface, one
     * that answers with default values), under the name it is asked for.
     */
    private void registerPlaceholders() {
        for (Class<?> component : DISCOVERY) {
            // The loop climbs to Object because getDeclaredFields returns only the fields of the
            // class itself, and @Autowired fields in superclasses need filling too.
            for (Class<?> c = component; c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    if (!field.isAnnotationPresent(Autowired.class)) {
                        continue;
                    }
                    Qualifier qualifier = field.getAnnotation(Qualifier.class);
                    // The bean name is the qualifier value if there is one, otherwise the field
                    // name.
                    String name = qualifier != null ? qualifier.value() : field.getName();
                    // The containsSingleton check also stops a name met in two classes from being
                    // registered twice, which registerSingleton would refuse.
                    if (!providedByDiscovery(field.getType(), qualifier) && !context.getBeanFactory().containsSingleton(name)) {
                        context.getBeanFactory().registerSingleton(name, placeholder(field.getType()));
                    }
                }
            }
        }
    }

    private static boolean providedByDiscovery(Class<?> type, Qualifier qualifier) {
        for (Class<?> component : DISCOVERY) {
            if (qualifier != null) {
                Component named = AnnotationUtils.findAnnotation(component, Component.class);
                Service service = AnnotationUtils.findAnnotation(component, Service.class);
                if ((named != null && qualifier.value().equals(named.value())) || (service != null && qualifier.value().equals(service.value()))) {
                    return true;
                }
            } else if (type.isAssignableFrom(component) || type == GenericResolver.class) {
                return true;
            }
        }
        return false;
    }

    /**
     * A class is instantiated through Objenesis without running a constructor, so all its fields
     * keep their default values. An interface gets a proxy. A method returning boolean or Boolean
     * with at least two arguments returns its last argument if that is a Boolean, and false
     * otherwise. Methods returning int, long, short or byte return the Integer 0, and every other
     * method returns null. Example: get("key", true) gives true, isOn(true) gives false.
     */
    private static Object placeholder(Class<?> type) {
        if (!type.isInterface()) {
            return new ObjenesisStd().newInstance(type);
        }
        return Proxy.newProxyInstance(type.getClassLoader(), new Class[]{type}, (proxy, method, args) -> {
            Class<?> result = method.getReturnType();
            if (result == boolean.class || result == Boolean.class) {
                return args != null && args.length > 1 && args[args.length - 1] instanceof Boolean ? args[args.length - 1] : Boolean.FALSE;
            }
            if (result == int.class || result == long.class || result == short.class || result == byte.class) {
                return 0;
            }
            return null;
        });
    }

    /**
     * A vCenter with datacenter DC1: cluster C1 with host esx1 and pool P1 in its root pool, datastore ds1, network
     * "VM Network", and the machine vm1 on esx1 in P1, configured on ds1. Gives the machine.
     */
    private static ManagedObjectReference createServer(String server) {
        Inventory inventory = Inventory.of(server);
        // Each object is added under its parent, and the folder properties of the datacenter point
        // at its folders, so the walk can go down from the root folder.
        ManagedObjectReference dc = inventory.add("Datacenter", inventory.getRootFolder(), "DC1");
        ManagedObjectReference hostFolder = folder(inventory, dc, "hostFolder");
        ManagedObjectReference vmFolder = folder(inventory, dc, "vmFolder");
        ManagedObjectReference datastoreFolder = folder(inventory, dc, "datastoreFolder");
        folder(inventory, dc, "networkFolder");

        ManagedObjectReference ds = inventory.add("Datastore", datastoreFolder, "ds1");
        DatastoreSummary dsSummary = new DatastoreSummary();
        dsSummary.setDatastore(ds);
        dsSummary.setName("ds1");
        dsSummary.setType("VMFS");
        // 100 << 30 bytes is 100 GiB of capacity, and 60 << 30 is 60 GiB free.
        dsSummary.setCapacity(100L << 30);
        dsSummary.setFreeSpace(60L << 30);
        dsSummary.setAccessible(true);
        inventory.set(ds, "summary", dsSummary);
        // Datastore and network are also appended to the datacenter's own lists, in addition to
        // being placed in their folders.
        inventory.append(dc, "datastore", ds);
        ManagedObjectReference network = inventory.add("Network", (ManagedObjectReference) inventory.get(dc, "networkFolder"), "VM Network");
        inventory.append(dc, "network", network);

        ManagedObjectReference cluster = inventory.add("ClusterComputeResource", hostFolder, "C1");
        // The host is added as a child of the cluster and is also listed in the cluster's host
        // property.
        ManagedObjectReference esx = inventory.add("HostSystem", cluster, "esx1");
        inventory.append(cluster, "host", esx);
        HostListSummary hostSummary = new HostListSummary();
        HostHardwareSummary hardware = new HostHardwareSummary();
        hardware.setUuid("4c4c4544-0031-3310-8044-b4c04f4e3232");
        hardware.setNumCpuPkgs((short) 2);
        hardware.setNumCpuCores((short) 16);
        // 128 << 30 bytes is 128 GiB of memory.
        hardware.setMemorySize(128L << 30);
        hostSummary.setHost(esx);
        hostSummary.setHardware(hardware);
        inventory.set(esx, "summary", hostSummary);
        HostRuntimeInfo hostRuntime = new HostRuntimeInfo();
        hostRuntime.setConnectionState(HostSystemConnectionState.CONNECTED);
        inventory.set(esx, "runtime", hostRuntime);
        inventory.append(esx, "datastore", ds);
        inventory.append(esx, "network", network);
        // The root pool Resources becomes the cluster's resourcePool. The first test expects it
        // not to be stored, while its child P1 is stored.
        ManagedObjectReference rootPool = inventory.add("ResourcePool", cluster, "Resources");
        inventory.set(cluster, "resourcePool", rootPool);
        ManagedObjectReference pool = inventory.add("ResourcePool", rootPool, "P1");
        inventory.append(rootPool, "resourcePool", pool);

        ManagedObjectReference vm = inventory.add("VirtualMachine", vmFolder, "vm1");
        VirtualMachineConfigInfo config = new VirtualMachineConfigInfo();
        config.setName("vm1");
        config.setUuid("42301b2f-7c1e-4f55-a9f1-0d2a6b1c9e10");
        config.setGuestId("ubuntu64Guest");
        VirtualMachineFileInfo files = new VirtualMachineFileInfo();
        // The bracketed name in the path, ds1, is the datastore the first test expects as the
        // machine's config location.
        files.setVmPathName("[ds1] vm1/vm1.vmx");
        config.setFiles(files);
        inventory.set(vm, "config", config);
        VirtualMachineRuntimeInfo runtime = new VirtualMachineRuntimeInfo();
        // Machine, host and pool are linked from both sides: through runtime.host and the host's
        // vm list, and through resourcePool and the pool's vm list.
        runtime.setHost(esx);
        runtime.setPowerState(VirtualMachinePowerState.POWERED_ON);
        inventory.set(vm, "runtime", runtime);
        inventory.set(vm, "resourcePool", pool);
        inventory.append(pool, "vm", vm);
        inventory.append(esx, "vm", vm);
        inventory.append(vm, "datastore", ds);
        inventory.append(vm, "network", network);
        return vm;
    }

    private VmwareDiscoveryItem refresh(String server) throws Exception {
        // Creates the item through ManageDiscoveryItemOperation, which gives it the id that the
        // tests read back. It then refreshes the item, whose host is the name the server was built
        // under.
        VmwareDiscoveryItem di = context.getBean(ManageDiscoveryItemOperation.class).create(new CreateVmwareDiscoveryItemRequest()
                .setName("vCenter").setHost(server).setUsername("administrator@vsphere.local").setPassword("secret"));
        context.getBean(RefreshDiscoveryItemOperation.class).run(new RefreshDiscoveryItemRequest().setDiscoveryItem(di));
        return di;
    }

    private static ManagedObjectReference folder(Inventory inventory, ManagedObjectReference dc, String property) {
        // Adds a folder named after the property under the datacenter and sets that property of
        // the datacenter to it.
        ManagedObjectReference folder = inventory.add("Folder", dc, property);
        inventory.set(dc, property, folder);
        return folder;
    }

    @Test
    public void refreshOfANewVcenterStoresItsInventoryUnderTheRightParents() throws Exception {
        createServer(SERVER);
        VmwareDiscoveryItem di = refresh(SERVER);

        // All lookups run inside one read call, so the relations reached from the loaded entities
        // are fetched in the same session.
        gr.read(() -> {
            VmwareDiscoveryItem stored = gr.get(VmwareDiscoveryItem.class, di.getId());
            assertEquals(Stateful.STATE.OK, stored.getStateInfo().getState());
            Datacenter dc = gr.getSingleByAttribute(Datacenter.class, null, "name", "DC1");
            assertEquals(di.getId(), dc.getDiscoveryItem().getId());
            Cluster cluster = gr.getSingleByAttribute(Cluster.class, null, "name", "C1");
            assertEquals("DC1", cluster.getDatacenter().getName());
            EsxHost host = gr.getSingleByAttribute(EsxHost.class, null, "name", "esx1");
            assertEquals("C1", host.getCluster().getName());
            assertEquals(1, host.getDatastores().size());
            assertEquals("ds1", host.getDatastores().get(0).getName());

            VirtualMachine vm = gr.getSingleByAttribute(VirtualMachine.class, null, "name", "vm1");
            assertEquals("esx1", vm.getHost().getName());
            assertEquals("C1", vm.getCluster().getName());
            assertEquals("P1", vm.getResourcePool().getName());
            assertEquals("ds1", vm.getConfigLocation().getName());
            assertEquals("42301b2f-7c1e-4f55-a9f1-0d2a6b1c9e10", vm.getUuid());
            assertNull("the root pool of the cluster is not stored", gr.getSingleByAttribute(
                    com.company.product.hypervisors.vmware.discovery.core.model.ResourcePool.class, null, "name", "Resources"));
        });
    }

    /**
     * A machine that the server shows on no host is stored without one; reading its fault tolerance still saves it.
     */
    @Test
    public void faultToleranceOfAMachineOnNoHostIsStored() throws Exception {
        // The machine's runtime host is cleared before the refresh, so the walk stores the machine
        // with no host.
        ManagedObjectReference vmRef = createServer("vc.ft.test");
        Inventory inventory = Inventory.of("vc.ft.test");
        ((VirtualMachineRuntimeInfo) inventory.get(vmRef, "runtime")).setHost(null);
        // The instance UUID is set only after this refresh, so the stored machine lacks it until
        // discoverFtConfig reads it from the server.
        refresh("vc.ft.test");
        ((VirtualMachineConfigInfo) inventory.get(vmRef, "config")).setInstanceUuid("5000-02");
        // One-element arrays let the lambdas hand values out, since a lambda may capture only
        // effectively final locals.
        VirtualMachine[] vm = new VirtualMachine[1];
        gr.read(() -> vm[0] = gr.getSingleByAttribute(VirtualMachine.class, null, "name", "vm1"));
        assertNull(vm[0].getHost());

        // The connection uses the same host name and credentials as the item, so createVm builds
        // the server object for vmRef on that server.
        try (ServiceInstance si = new ServiceInstance(new URL("https", "vc.ft.test", 443, "/sdk"), "administrator@vsphere.local", "secret", true)) {
            // The map pairs the stored machine with the server object that has the same reference
            // value.
            context.getBean(FaultToleranceService.class).discoverFtConfig(Collections.singletonMap(vm[0], VmwareUtils.createVm(vmRef.getValue(), si)));
        }
        // A new read by id checks the database rather than the copy held in vm[0].
        gr.read(() -> assertEquals("5000-02", gr.get(VirtualMachine.class, vm[0].getId()).getInstanceUuid()));
    }

    /**
     * The master-tenant vids of the machines on the given hosts, and none of a machine on another host.
     */
    @Test
    public void masterTenantVidsAreTakenFromTheGivenHostsOnly() throws Exception {
        createServer("vc.tenant.test");
        refresh("vc.tenant.test");
        EsxHost[] host = new EsxHost[1];
        // The cast picks the Runnable form of write for the lambda, and host[0] keeps the host for
        // use after the write.
        gr.write((Runnable) () -> {
            host[0] = gr.getSingleByAttribute(EsxHost.class, null, "name", "esx1");
            // Only vm1 gets a master-tenant vid, VM-7.
            gr.save(gr.getSingleByAttribute(VirtualMachine.class, null, "name", "vm1").setMasterTenantVid("VM-7"));
        });

        VirtualMachineDao dao = context.getBean(VirtualMachineDao.class);
        gr.read(() -> {
            assertEquals(Collections.singletonList("VM-7"), dao.getVmMastertenantVids(Collections.singletonList(host[0].getId())));
            // esx1 is the only host stored in this context, so its id plus one matches no host and
            // the list comes back empty.
            assertEquals(Collections.emptyList(), dao.getVmMastertenantVids(Collections.singletonList(host[0].getId() + 1)));
        });
    }

    /**
     * The only minute point of a machine's ten minutes, the last one of them, becomes their point of the day view.
     */
    @Test
    public void aLoneMinutePointIsAggregatedIntoTheDayView() throws Exception {
        DateTime collected = new DateTime(2026, 3, 10, 10, 39);
        // The point is saved first, so aggregateData receives a stored point that is marked as not
        // yet aggregated.
        MonitoringCollectedData point = gr.save(new MonitoringCollectedData().setSourceVid("VM-1")
                .setDataPointType(MonitoringCollectedData.DATA_POINT_TYPE.ONE_HOUR)
                .setCounterType(MonitoringCollectedData.COUNTER_TYPE.CPU_USAGE_AVERAGE).setValue(42.0)
                .setAggregateCounter(9).setAggregated(false).setCollectedDate(collected).setCreated(collected));

        // A new, empty discovery item is passed along with the single point.
        context.getBean(VmwareMonitoringDataAggregateService.class).aggregateData(new VmwareDiscoveryItem(), Collections.singletonList(point));

        gr.read(() -> {
            MonitoringCollectedData day = gr.getSingleByAttribute(MonitoringCollectedData.class, null, "dataPointType",
                    MonitoringCollectedData.DATA_POINT_TYPE.ONE_DAY);
            // With only one point, the day value equals it: 42.0.
            assertEquals(42.0, day.getValue(), 0);
            // withMinuteOfHour(30) turns 10:39 into 10:30, with seconds and millis already zero,
            // so the day point is dated at the start of its ten minutes.
            assertEquals(collected.withMinuteOfHour(30).getMillis(), day.getCollectedDate().getMillis());
        });
    }
}
