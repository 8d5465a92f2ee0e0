/*
 * Builds and stores VMware monitoring reports. It reads stored report rows, rebuilds the
 * infrastructure, protection and datastore result rows for a report, and creates or edits report
 * definitions with their containers, objects, excluded vids and schedule. Each process method
 * first deletes the report's previous summary and result rows, then recomputes them from the
 * discovery inventory and, for infrastructure and datastore reports, from live vSphere properties
 * read through a ServiceInstance, and saves the new rows. create and edit persist definition rows
 * keyed by the report id, register or remove the schedule through the schedule operation, and
 * publish a saved event. Every public method wraps any Throwable in
 * VmwareMonitoringReportServiceException, and the service keeps no state of its own beyond its
 * injected collaborators.
 */
package com.company.product.hypervisors.vmware.monitoring.report.core;

import com.company.product.api.hypervisors.vmware.monitoring.report.dto.MonitoringReportProtectionHostDto;
import com.company.product.api.services.monitoring.report.dto.MonitoringReportContainerDto;
import com.company.product.api.services.monitoring.report.dto.MonitoringReportObjectDto;
import com.company.product.api.services.monitoring.report.dto.MonitoringReportScheduleDto;
import com.company.product.constants.CommonConstants;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.hypervisors.vmware.discovery.core.model.Cluster;
import com.company.product.hypervisors.vmware.discovery.core.model.Datacenter;
import com.company.product.hypervisors.vmware.discovery.core.model.Datastore;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualCenter;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.discovery.core.services.ClusterService;
import com.company.product.hypervisors.vmware.discovery.core.services.DatacenterService;
import com.company.product.hypervisors.vmware.discovery.core.services.esx.EsxHostService;
import com.company.product.hypervisors.vmware.discovery.core.services.vm.VirtualMachineService;
import com.company.product.hypervisors.vmware.monitoring.metric.core.VmwareMntConstants;
import com.company.product.hypervisors.vmware.monitoring.metric.core.VmwareMonitoringService;
import com.company.product.hypervisors.vmware.monitoring.report.core.dao.MonitoringReportDao;
import com.company.product.hypervisors.vmware.monitoring.report.core.exception.VmwareMonitoringReportServiceException;
import com.company.product.hypervisors.vmware.monitoring.report.core.model.MonitoringReport;
import com.company.product.hypervisors.vmware.monitoring.report.core.model.MonitoringReportContainer;
import com.company.product.hypervisors.vmware.monitoring.report.core.model.MonitoringReportDatastoreCapacity;
import com.company.product.hypervisors.vmware.monitoring.report.core.model.MonitoringReportExcludedVid;
import com.company.product.hypervisors.vmware.monitoring.report.core.model.MonitoringReportInfrastructureHost;
import com.company.product.hypervisors.vmware.monitoring.report.core.model.MonitoringReportInfrastructureVCenter;
import com.company.product.hypervisors.vmware.monitoring.report.core.model.MonitoringReportObject;
import com.company.product.hypervisors.vmware.monitoring.report.core.model.MonitoringReportProtectionHost;
import com.company.product.hypervisors.vmware.monitoring.report.core.model.MonitoringReportScheduleProperties;
import com.company.product.hypervisors.vmware.monitoring.report.core.model.MonitoringReportSummary;
import com.company.product.hypervisors.vmware.monitoring.report.core.operation.VmwareMonitoringReportScheduleOperation;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.event.EventConstants;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.monitoring.report.core.call.SaveMonitoringReportRequest;
import com.company.product.services.monitoring.report.core.events.MonitoringReportSavedEvent;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;
import com.vmware.vim25.DatastoreSummary;
import com.vmware.vim25.HostHardwareSummary;
import com.vmware.vim25.HostListSummary;
import com.vmware.vim25.HostRuntimeInfo;
import com.vmware.vim25.HostSystemConnectionState;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.ManagedObject;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.util.PropertyCollectorUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Stateless Spring service; every method works through the injected resolver, DAO and discovery
 * services, so one instance can serve concurrent callers as far as those collaborators allow.
 */
@Service
public class VmwareMonitoringReportService {
    /**
     * Monitoring alerter selected by qualifier; it is used only to publish
     * MonitoringReportSavedEvent from create and from edit.
     */
    @Autowired
    @Qualifier("AlerterMonitoring")
    private Alerter alerter;

    /**
     * Generic persistence entry point used for every lookup, save, remove and reattach in this
     * service; queries pass attribute name and value pairs flattened into one Object array.
     */
    @Autowired
    private GenericResolver gr;

    /**
     * Supplies the protected VM vids and the per-host allocation rows that the protection report
     * is built from.
     */
    @Autowired
    private MonitoringReportDao monitoringReportDao;

    /**
     * Decides which summary layout processProtectionReport writes: VM counts for workload
     * licensing, socket counts otherwise.
     */
    @Autowired
    private LicensingService licensingService;

    /**
     * Registers a report's schedule with the scheduler or removes it, called from create and edit
     * after the schedule row is saved or before it is deleted.
     */
    @Autowired
    private VmwareMonitoringReportScheduleOperation vmwareMonitoringReportScheduleOperation;

    /**
     * Resolves the discovery item for a source vid so that container and object rows can store its
     * id.
     */
    @Autowired
    private VmwareMonitoringService vmwareMonitoringService;

    /**
     * Discovery services consulted only by processInfrastructureReport to list hosts, clusters,
     * datacenters and VMs of a vCenter or host.
     */
    @Autowired
    private EsxHostService esxHostService;

    @Autowired
    private VirtualMachineService virtualMachineService;

    @Autowired
    private ClusterService clusterService;

    @Autowired
    private DatacenterService datacenterService;

    /**
     * Resolves the report through InventoryUtils.getExisting and casts it; a vid of another
     * inventory type fails the cast, and that failure is wrapped like any other error.
     */
    public MonitoringReport getByVid(String vid) throws VmwareMonitoringReportServiceException {
        try {
            return (MonitoringReport) InventoryUtils.getExisting(gr, vid);
        } catch (Throwable t) {
            throw new VmwareMonitoringReportServiceException(t);
        }
    }

    /**
     * Returns the stored vCenter rows of one report; the result reflects the last
     * processInfrastructureReport run for that report id.
     */
    public List<MonitoringReportInfrastructureVCenter> getReportInfrastructureVCenter(Long reportId)
            throws VmwareMonitoringReportServiceException {
        try {
            return gr.getMultipleByAttribute(MonitoringReportInfrastructureVCenter.class, null,
                    new Object[] { "reportId", reportId });
        } catch (Throwable t) {
            throw new VmwareMonitoringReportServiceException(t);
        }
    }

    /**
     * Returns the stored host rows written by processInfrastructureReport for the given report id.
     */
    public List<MonitoringReportInfrastructureHost> getReportInfrastructureHost(Long reportId)
            throws VmwareMonitoringReportServiceException {
        try {
            return gr.getMultipleByAttribute(MonitoringReportInfrastructureHost.class, null,
                    new Object[] { "reportId", reportId });
        } catch (Throwable t) {
            throw new VmwareMonitoringReportServiceException(t);
        }
    }

    /**
     * Returns the stored per-host protection rows written by processProtectionReport for the given
     * report id.
     */
    public List<MonitoringReportProtectionHost> getReportProtectionHost(Long reportId)
            throws VmwareMonitoringReportServiceException {
        try {
            return gr.getMultipleByAttribute(MonitoringReportProtectionHost.class, null,
                    new Object[] { "reportId", reportId });
        } catch (Throwable t) {
            throw new VmwareMonitoringReportServiceException(t);
        }
    }

    /**
     * Returns the stored datastore capacity rows written by processDatastoreReport for the given
     * report id.
     */
    public List<MonitoringReportDatastoreCapacity> getReportDatastoreCapacity(Long reportId)
            throws VmwareMonitoringReportServiceException {
        try {
            return gr.getMultipleByAttribute(MonitoringReportDatastoreCapacity.class, null,
                    new Object[] { "reportId", reportId });
        } catch (Throwable t) {
            throw new VmwareMonitoringReportServiceException(t);
        }
    }

    /**
     * Looks the report up by primary key rather than by vid.
     */
    public MonitoringReport getById(Long id) throws VmwareMonitoringReportServiceException {
        try {
            return gr.get(MonitoringReport.class, id);
        } catch (Throwable t) {
            throw new VmwareMonitoringReportServiceException(t);
        }
    }

    /**
     * Rebuilds the infrastructure report: removes old results, walks the monitored containers,
     * counts hosts, datacenters, clusters and VMs, opens a vSphere session per connected host to
     * read hardware and VM CPU counts, and saves one summary, one row per reported host and one
     * row per vCenter container.
     */
    public void processInfrastructureReport(MonitoringReport report) throws VmwareMonitoringReportServiceException {
        try {
            // The three reads and removals below run before any recomputation, so a rerun replaces
            // the previous results instead of adding to them.
            Long reportId = report.getId();
            List<MonitoringReportInfrastructureHost> hostReports =
                    gr.getMultipleByAttribute(MonitoringReportInfrastructureHost.class, null,
                            new Object[] { "reportId", reportId });
            List<MonitoringReportInfrastructureVCenter> vcenterReports =
                    gr.getMultipleByAttribute(MonitoringReportInfrastructureVCenter.class, null,
                            new Object[] { "reportId", reportId });
            MonitoringReportSummary rSummary = gr.getSingleByAttribute(MonitoringReportSummary.class, null,
                    new Object[] { "reportId", reportId });
            // rSummary is reset to null because the container loop uses null to mean that no
            // summary has been started yet.
            if (rSummary != null) {
                gr.remove(rSummary);
                rSummary = null;
            }
            // Lists are replaced with fresh empty ones so that the removed entities are not saved
            // again together with the new rows.
            if (!hostReports.isEmpty()) {
                gr.remove(hostReports);
                hostReports = new ArrayList<>();
            }
            if (!vcenterReports.isEmpty()) {
                gr.remove(vcenterReports);
                vcenterReports = new ArrayList<>();
            }

            // Only containers flagged isMonitored are processed; create and edit set the flag for
            // vCenter or ESX containers of INFRASTRUCTURE reports and ESX containers of HOST
            // reports.
            List<MonitoringReportContainer> containers = gr.getMultipleByAttribute(MonitoringReportContainer.class, null,
                    new Object[] { "reportId", reportId, "isMonitored", true });
            MonitoringReportInfrastructureHost hReport = null;
            MonitoringReportInfrastructureVCenter vcReport = null;
            // Totals across all containers; after the loop they become summary value2
            // (datacenters), value4 (hosts) and value5 (VMs).
            int hostCount = 0;
            int dataCenterCount = 0;
            int vmCount = 0;

            for (MonitoringReportContainer container : containers) {
                // The source vid carries the inventory type name and id; valueOf throws for a type
                // name missing from VmwareConstants.TYPE, which aborts the whole report through
                // the outer catch.
                Pair<String, Long> typeId = InventoryTypeService.fromVid(container.getSourceVid());
                VmwareConstants.TYPE sourceType = VmwareConstants.TYPE.valueOf(typeId.getOne());
                VmwareDiscoveryItem di = null;
                TransporterHost proxyTransporter = null;
                ServiceInstance si = null;

                List<EsxHost> esxHosts = new ArrayList<>();
                // A vCenter container contributes all its hosts in NORMAL condition plus its
                // cluster and datacenter counts; any other container type is treated as a single
                // ESX host.
                if (VmwareConstants.TYPE.VMWARE_VC.equals(sourceType)) {
                    VirtualCenter vc = (VirtualCenter) InventoryUtils.get(gr, container.getSourceVid());
                    esxHosts = esxHostService.getByVc(vc);
                    esxHosts = esxHosts.stream()
                            .filter(item -> Hierarchical.CONDITION.NORMAL.equals(item.getCondition()))
                            .collect(Collectors.toList());
                    List<Cluster> clusters = clusterService.getByVc(vc);
                    List<Datacenter> datacenters = datacenterService.getByVc(vc);

                    // A fresh vCenter row per vCenter container; CPU, memory and capacity start at
                    // zero and are accumulated in the host loop below.
                    vcReport = new MonitoringReportInfrastructureVCenter();
                    int vcVmCount = 0;
                    for (EsxHost host : esxHosts) {
                        // Only the first element of the returned pair is used as the VM count, and
                        // it is added both to the report total and to this vCenter's own count.
                        Pair<Integer, Integer> countResult = virtualMachineService.countByEsxHost(host, false);
                        vmCount += countResult.getOne();
                        vcVmCount += countResult.getOne();
                    }
                    vcReport.setVcName(vc.getName())
                            .setReportId(reportId)
                            .setCountDataCenters(datacenters.size())
                            .setCountClusters(clusters.size())
                            .setCountHosts(esxHosts.size())
                            .setCountVms(vcVmCount)
                            .setCpuGHz(0d)
                            .setMemoryGB(0L)
                            .setCapacityTB(0L);
                    // Every datacenter of the vCenter is counted, whatever its condition, while
                    // hosts are counted only after the NORMAL filter.
                    hostCount += esxHosts.size();
                    dataCenterCount += datacenters.size();
                } else {
                    // A null vcReport marks a host-only container, which skips the vCenter
                    // accumulations, the datastore capacity sum and the summary increments further
                    // down.
                    vcReport = null;
                    EsxHost esxHost = (EsxHost) InventoryUtils.get(gr, container.getSourceVid());
                    // A standalone host counts as one host and one datacenter only when its
                    // condition is NORMAL; otherwise esxHosts stays empty and the container adds
                    // nothing to any total.
                    if (Hierarchical.CONDITION.NORMAL.equals(esxHost.getCondition())) {
                        esxHosts.add(esxHost);
                        hostCount += 1;
                        dataCenterCount += 1;
                        Pair<Integer, Integer> countResult = virtualMachineService.countByEsxHost(esxHost, false);
                        vmCount += countResult.getOne();
                    }
                }

                // One ServiceInstance is opened per host against the discovery item of the host's
                // datacenter. The previous one is closed before the next is opened, and the last
                // one is closed at the end of the container.
                for (int i = 0; i < esxHosts.size(); i++) {
                    // The host loop uses an index so that the datastore step can run on the first
                    // host only.
                    EsxHost esxHost = esxHosts.get(i);
                    // The datacenter and its discovery item are taken from the reattached
                    // entities, which supply the session target and the proxy transporter.
                    Datacenter dc = gr.reattach(esxHost.getDatacenter());
                    // Counted again per host because the host row needs this host's own VM count,
                    // not the container total.
                    Pair<Integer, Integer> countResult = virtualMachineService.countByEsxHost(esxHost, false);
                    di = gr.reattach(dc.getDiscoveryItem());
                    // The proxy transporter resolved for the discovery item is passed along when
                    // the session is created.
                    proxyTransporter = VmwareUtils.getProxyTransporter(gr, di);
                    if (si != null)
                        si.close();
                    // The session targets the discovery item of the host's datacenter, so hosts
                    // under one vCenter each open their own session in turn.
                    si = VmwareUtils.createServiceInstance(di, proxyTransporter);
                    // Builds the vSphere host object from the stored managed object id; it is cast
                    // to HostSystem below.
                    ManagedEntity entity = VmwareUtils.createHostSystem(esxHost.getMorId(), si);
                    VmwareUtils.createDc(dc.getMorId(), si);

                    HostSystem host = (HostSystem) entity;
                    HostRuntimeInfo runtimeInfo = host.getRuntime();
                    // Hosts with no runtime info or in DISCONNECTED state get no row and add no
                    // CPU or memory; if that host is the first of the container, its datastore
                    // capacity step is skipped too.
                    if (runtimeInfo != null
                            && !HostSystemConnectionState.DISCONNECTED.equals(runtimeInfo.getConnectionState())) {
                        HostListSummary summary = host.getSummary();
                        HostHardwareSummary hardware = summary.getHardware();

                        Collection<VirtualMachine> virtualMachines = virtualMachineService.getByEsxHost(esxHost,
                                false, VirtualMachine.VM_TYPE_FILTER.VM);
                        // VMs are dropped here only when their condition is NOT_FOUND, a looser
                        // filter than the NORMAL filter used for hosts and datastores.
                        virtualMachines = virtualMachines.stream()
                                .filter(item -> !Hierarchical.CONDITION.NOT_FOUND.equals(item.getCondition()))
                                .collect(Collectors.toList());
                        List<ManagedObject> hostVms = new ArrayList<>();
                        for (VirtualMachine vm : virtualMachines) {
                            hostVms.add(VmwareUtils.createVm(vm.getMorId(), si));
                        }

                        // Host name comes from vSphere under a vCenter and from the discovery item
                        // name for a standalone host; countCpus starts at zero and is summed
                        // below.
                        hReport = new MonitoringReportInfrastructureHost().setReportId(reportId)
                                .setVcName(VmwareConstants.TYPE.VMWARE_VC.equals(sourceType) ? vcReport.getName()
                                        : null)
                                .setHostname(VmwareConstants.TYPE.VMWARE_VC.equals(sourceType) ? host.getName()
                                        : di.getName())
                                .setCpuCores((int) hardware.getNumCpuCores())
                                .setCountVms(countResult.getOne())
                                .setCountCpus(0);

                        // One property collector call fetches the VM CPU count property for all of
                        // this host's VMs at once.
                        Hashtable[] propertiesArrays = PropertyCollectorUtil.retrieveProperties(
                                hostVms.toArray(new ManagedObject[] {}), "VirtualMachine",
                                new String[] { VmwareMntConstants.METRIC.VM_NUM_CPU.getMetricName() });

                        // Every value in every returned table is added and null counts as zero;
                        // for three VMs with 2, 4 and null CPUs the host row gets 6.
                        for (Hashtable property : propertiesArrays) {
                            for (Object key : property.keySet()) {
                                Object value = property.get(key);
                                hReport.setCountCpus(
                                        hReport.getCountCpus() + ((value != null) ? (Integer) value : 0));
                            }
                        }

                        // Ratios are rounded to two decimals and a zero divisor yields 0.0; 6 CPUs
                        // on 4 cores gives round(600/4)=150, so 1.5, and 7 CPUs over 3 VMs gives
                        // round(233.33)=233, so 2.33.
                        Double cpuPerCores = (hReport.getCpuCores() != 0) ? Math
                                .round((double) (hReport.getCountCpus() * 100) / hReport.getCpuCores()) / 100.0 : 0.0;
                        Double cpuPerVMs = (hReport.getCountVms() != 0) ? Math
                                .round((double) (hReport.getCountCpus() * 100) / hReport.getCountVms()) / 100.0 : 0.0;
                        hReport.setCpuPerCores(cpuPerCores).setCpuPerVMs(cpuPerVMs);

                        // vCenter CPU capacity adds MHz times cores divided by 1000, so 2400 MHz
                        // on 8 cores adds 19.2 GHz; memory adds the hardware memory size exactly
                        // as vSphere returns it, with no unit conversion here.
                        if (vcReport != null) {
                            vcReport.setCpuGHz(vcReport.getCpuGHz()
                                    + ((hardware.getCpuMhz() * hardware.getNumCpuCores()) / 1000D))
                                    .setMemoryGB(vcReport.getMemoryGB() + (hardware.getMemorySize()));
                        }

                        // datastore capacity is collected once per container, from the first host's datacenter
                        if (i == 0) {
                            // Datastores are taken from the first host's datacenter and filtered
                            // to NORMAL condition before their properties are read.
                            List<Datastore> dss = gr.getMultipleByAttribute(Datastore.class, null,
                                    new Object[] { "datacenter", dc });
                            dss = dss.stream()
                                    .filter(item -> Hierarchical.CONDITION.NORMAL.equals(item.getCondition()))
                                    .collect(Collectors.toList());
                            List<ManagedObject> objDss = new ArrayList<>();
                            for (Datastore ds : dss) {
                                objDss.add(VmwareUtils.createDs(ds.getMorId(), si));
                            }
                            // Capacity and free space for all those datastores are fetched in a
                            // single property collector call.
                            propertiesArrays = PropertyCollectorUtil.retrieveProperties(
                                    objDss.toArray(new ManagedObject[] {}), "Datastore",
                                    new String[] { VmwareMntConstants.METRIC.DS_CAPACITY.getMetricName(),
                                            VmwareMntConstants.METRIC.DS_INFO_FREESPACE.getMetricName() });
                            // Host-only containers still make the call above, but their results
                            // are not added anywhere.
                            if (vcReport != null)
                                for (Hashtable property : propertiesArrays) {
                                    Object capacityValue = property
                                            .get(VmwareMntConstants.METRIC.DS_CAPACITY.getMetricName());
                                    Object freeSpaceValue = property
                                            .get(VmwareMntConstants.METRIC.DS_INFO_FREESPACE.getMetricName());
                                    // A datastore whose free space is null or zero is left out of
                                    // the capacity sum; a null capacity counts as zero, and
                                    // capacity is added as returned without conversion.
                                    if (freeSpaceValue != null && (Long) freeSpaceValue != 0)
                                        vcReport.setCapacityTB(vcReport.getCapacityTB()
                                                + ((capacityValue != null) ? (Long) capacityValue : 0));
                                }
                        }

                        // Only hosts that passed the connection check above get a row.
                        hostReports.add(hReport);
                    }
                }

                // Runs once per container after all its hosts, so the vCenter row carries the
                // totals of all its connected hosts.
                if (vcReport != null) {
                    // Rounds the summed GHz to two decimals, for example 19.256 becomes 1926/100 =
                    // 19.26.
                    vcReport.setCpuGHz((double)Math.round(vcReport.getCpuGHz() * 100) / 100);
                    vcenterReports.add(vcReport);
                }

                // The first container starts the summary: value1 counts vCenters, value3 clusters,
                // and value5 is provisional because it is overwritten with vmCount after the loop;
                // a host-only first container starts all three at zero.
                if (rSummary == null) {
                    rSummary = new MonitoringReportSummary().setReportId(reportId);
                    if (vcReport != null) {
                        rSummary.setValue1((double) 1).setValue3((double) vcReport.getCountClusters())
                                .setValue5((double) vcReport.getCountVms());
                    } else {
                        rSummary.setValue1((double) 0).setValue3((double) 0).setValue5((double) 0);
                    }
                } else {
                    // Later containers add one vCenter and its clusters only when they are vCenter
                    // containers; host containers reach the summary only through the running
                    // totals.
                    if (vcReport != null)
                        rSummary.setValue1(rSummary.getValue1() + 1)
                                .setValue3(rSummary.getValue3() + vcReport.getCountClusters());
                }
                // Closes the last session of this container; si is declared inside the container
                // loop, so the next container opens its own sessions.
                if (si != null)
                    si.close();
            }

            // rSummary is still null only when there were no monitored containers, in which case
            // no summary row is written.
            if (rSummary != null) {
                rSummary.setValue2((double) dataCenterCount).setValue4((double) hostCount)
                        .setValue5((double) vmCount);
                gr.save(rSummary);
            }
            // Empty lists are not saved, so a report whose hosts are all skipped ends with no host
            // rows.
            if (!hostReports.isEmpty())
                gr.save(hostReports);
            if (!vcenterReports.isEmpty())
                gr.save(vcenterReports);
        } catch (Throwable t) {
            throw new VmwareMonitoringReportServiceException(t);
        }
    }

    /*
     * protection report
     */
    public void processProtectionReport(MonitoringReport report) throws VmwareMonitoringReportServiceException {
        // Rebuilds the protection report: compares the report's VMs with those covered by VMware
        // backup jobs, writes one summary, and writes one row per host allocation entry with its
        // licensed flag.
        try {
            Long reportId = report.getId();
            MonitoringReportSummary summary = gr.getSingleByAttribute(MonitoringReportSummary.class, null,
                    new Object[] { "reportId", reportId });
            List<MonitoringReportProtectionHost> protectionHostInfos = gr.getMultipleByAttribute(
                    MonitoringReportProtectionHost.class, null, new Object[] { "reportId", reportId });
            // Old summary and host rows are deleted first so that a rerun replaces them.
            if (summary != null)
                gr.remove(summary);
            if (!protectionHostInfos.isEmpty()) {
                gr.remove(protectionHostInfos);
                protectionHostInfos = new ArrayList<>();
            }

            // Template objects are excluded; each remaining object's source vid is a VM that is
            // checked for protection.
            List<MonitoringReportObject> reportObjects = gr.getMultipleByAttribute(MonitoringReportObject.class,
                    null, new Object[] { "reportId", reportId, "isTemplate", false });

            List<String> vmVids = reportObjects.stream().map(item -> item.getSourceVid()).collect(Collectors.toList());
            // The DAO needs numeric ids for the allocation query but vids for the protection
            // query, so both lists are kept in the same order.
            List<Long> vmIds = vmVids.stream().map(item -> InventoryTypeService.getIdFromVid(item))
                    .collect(Collectors.toList());

            // All VMware backup jobs are considered, not only jobs tied to this report; their ids
            // and the VM vids go to the DAO, which returns the vids it finds protected.
            List<Job> jobs = gr.getMultipleByAttribute(Job.class, null, new Object[] { "hvType", CommonConstants.HvType.VMWARE, "type", Job.TYPE.BACKUP });
            List<Long> jobIds = jobs.stream().map(item -> item.getId()).collect(Collectors.toList());
            List<String> protectedVmVids = monitoringReportDao.getProtectedVmVids(jobIds, vmVids);
            int countProtectedVms = protectedVmVids.size();
            // The unprotected count is the difference of the two list sizes, for example 10 report
            // VMs with 7 protected gives 3.
            int countUnprotectedVms = vmVids.size() - protectedVmVids.size();

            // With workload licensing value1 and value2 hold VM counts and value5 is 0; otherwise
            // value1 and value2 start at zero, are filled with socket counts below, and value5 is
            // 1, while value3 and value4 hold VM counts in both cases.
            if (licensingService.isWorkloadLicense()) {
                summary = new MonitoringReportSummary().setReportId(reportId).setValue1((double) countProtectedVms)
                        .setValue2((double) countUnprotectedVms).setValue3((double) countProtectedVms)
                        .setValue4((double) countUnprotectedVms)
                        .setValue5((double) 0);
            } else {
                summary = new MonitoringReportSummary().setReportId(reportId)
                        .setValue1((double) 0)
                        .setValue2((double) 0)
                        .setValue3((double) countProtectedVms)
                        .setValue4((double) countUnprotectedVms)
                        .setValue5((double) 1);
            }

            // Socket counts keyed by host vid; each host appears at most once per map, and a later
            // entry for the same host overwrites the earlier count.
            Map<String, Integer> usedHostSocketCounts = new HashMap<>();
            Map<String, Integer> availableHostSocketCounts = new HashMap<>();

            // One DTO per VM and host allocation entry returned for the report's VM ids.
            List<MonitoringReportProtectionHostDto> dtos = monitoringReportDao.getHostAllocationLicenses(vmIds);
            MonitoringReportProtectionHost protectionHostInfo = null;
            for (MonitoringReportProtectionHostDto dto : dtos) {
                // Outside workload licensing a host lands in the used map when the entry's VM is
                // protected and in the available map otherwise, so a host can be in both.
                if(!licensingService.isWorkloadLicense()) {
                    if (protectedVmVids.contains(dto.getVmVid())) {
                        usedHostSocketCounts.put(dto.getHostVid(), dto.getSocketCount());
                    } else {
                        availableHostSocketCounts.put(dto.getHostVid(), dto.getSocketCount());
                    }
                }
                // A row is written for every DTO whatever the licensing mode; licensed is true
                // when the entry's VM is among the protected vids.
                protectionHostInfo = new MonitoringReportProtectionHost().setReportId(reportId)
                                .setHostName(dto.getHostName())
                                .setHostVid(dto.getHostVid())
                                .setVmVid(dto.getVmVid()).setVmName(dto.getVmName())
                                .setLicensed(protectedVmVids.contains(dto.getVmVid()))
                                .setSocketCount(dto.getSocketCount());
                protectionHostInfos.add(protectionHostInfo);
            }
            // Used sockets go into value1, and any host found there is taken out of the available
            // map so that each host is counted once; host A with 2 sockets running a protected and
            // an unprotected VM plus host B with 4 sockets running only unprotected VMs gives
            // value1 2 and value2 4.
            if(!licensingService.isWorkloadLicense()){
                for (Map.Entry<String, Integer> item : usedHostSocketCounts.entrySet()) {
                    summary.setValue1(summary.getValue1() + item.getValue());
                    if (availableHostSocketCounts.get(item.getKey()) != null) {
                        availableHostSocketCounts.remove(item.getKey());
                    }
                }
                for (Map.Entry<String, Integer> item : availableHostSocketCounts.entrySet()) {
                    summary.setValue2(summary.getValue2() + item.getValue());
                }
            }

            // The summary is saved on every run, even when the report has no objects.
            gr.save(summary);
            gr.save(protectionHostInfos);
        } catch (Throwable t) {
            throw new VmwareMonitoringReportServiceException(t);
        }
    }

    /**
     * Rebuilds the datastore report: for each report object it reads live capacity, free space and
     * VM count from vSphere, writes one capacity row per datastore and one summary of the totals.
     */
    public void processDatastoreReport(MonitoringReport report) throws VmwareMonitoringReportServiceException {
        try {
            Long reportId = report.getId();
            List<MonitoringReportDatastoreCapacity> datastoreReports =
                    gr.getMultipleByAttribute(MonitoringReportDatastoreCapacity.class, null,
                            new Object[]{"reportId", reportId});
            MonitoringReportSummary rSummary = gr.getSingleByAttribute(MonitoringReportSummary.class, null,
                    new Object[] { "reportId", reportId });
            // Old summary and capacity rows are removed first so that a rerun replaces them.
            if (rSummary != null) {
                gr.remove(rSummary);
                rSummary = null;
            }
            if (!datastoreReports.isEmpty()) {
                gr.remove(datastoreReports);
                datastoreReports = new ArrayList<>();
            }

            // All report objects are read, with no template filter, and each source vid is cast to
            // Datastore below, so an object of any other type aborts the run.
            List<MonitoringReportObject> rObjects = gr.getMultipleByAttribute(MonitoringReportObject.class, null,
                    new Object[] { "reportId", reportId });
            MonitoringReportDatastoreCapacity dcReport = null;

            // One timestamp is shared by every row written in this run.
            DateTime dateNow = new DateTime();

            for (MonitoringReportObject rObject : rObjects) {
                Datastore ds = (Datastore) InventoryUtils.get(gr, rObject.getSourceVid());
                dcReport = new MonitoringReportDatastoreCapacity().setReportId(reportId)
                        .setDatastoreName(ds.getName()).setAdded(dateNow);

                // A session is opened per datastore against the discovery item of its datacenter
                // and closed at the end of the iteration.
                Datacenter dc = gr.reattach(ds.getDatacenter());
                VmwareDiscoveryItem di = gr.reattach(dc.getDiscoveryItem());
                TransporterHost proxyTransporter = VmwareUtils.getProxyTransporter(gr, di);
                ServiceInstance si = VmwareUtils.createServiceInstance(di, proxyTransporter);
                com.vmware.vim25.mo.Datastore vimDs = VmwareUtils.createDs(ds.getMorId(), si);
                DatastoreSummary datastoreSummary = vimDs.getSummary();
                Long capacity = datastoreSummary.getCapacity();

                // The VM count is the number of VM references the datastore reports, not a count
                // from the discovery inventory.
                dcReport.setCapacity(capacity)
                        .setCountVms(vimDs.getVms().length)
                        .setFreeSpace(datastoreSummary.getFreeSpace());
                // setUsedSpace receives a percentage with two decimals, not bytes: capacity 1000
                // with 250 free gives used 750 and round(750*100*100/1000)=7500, so 75.0; zero
                // capacity yields null.
                Long usedSpace = capacity - datastoreSummary.getFreeSpace();
                Double usedPercent = (capacity != 0)
                        ? (double) Math.round(usedSpace * 100D * 100 / capacity) / 100
                        : null;
                dcReport.setUsedSpace(usedPercent);
                datastoreReports.add(dcReport);

                // Summary value1 counts datastores, value2 sums capacity and value3 sums VM counts
                // across all rows.
                if (rSummary == null) {
                    rSummary = new MonitoringReportSummary().setReportId(reportId)
                            .setValue1((double) 1)
                            .setValue2((double) dcReport.getCapacity())
                            .setValue3((double) dcReport.getCountVms());
                } else {
                    rSummary.setValue1(rSummary.getValue1() + 1)
                            .setValue2(rSummary.getValue2() + dcReport.getCapacity())
                            .setValue3(rSummary.getValue3() + dcReport.getCountVms());
                }
                si.close();
            }

            // No objects means no summary and no rows are saved.
            if (rSummary != null)
                gr.save(rSummary);
            if (!datastoreReports.isEmpty())
                gr.save(datastoreReports);
        } catch (Throwable t) {
            throw new VmwareMonitoringReportServiceException(t);
        }
    }

    /**
     * Creates a report definition: saves the report, its containers, its objects linked to their
     * parent containers, its excluded vids and an optional schedule, then publishes a saved event.
     */
    public void create(SaveMonitoringReportRequest request) throws VmwareMonitoringReportServiceException {
        try {

            // One timestamp fills added and updated on the report and added on every child row.
            DateTime dateTime = DatetimeUtils.getCurrentDatetime();
            MonitoringReport report = new MonitoringReport().setName(request.getName())
                    .setDescription(request.getDescription()).setType(request.getType())
                    .setEmailAddress(request.getEmailAddress()).setIsSentMail(request.getIsSentMail())
                    .setDateType(request.getDateType()).setFromDate(request.getFromDate())
                    .setToDate(request.getToDate()).setAdded(dateTime).setUpdated(dateTime)
                    .setGroupId(request.getGroupId());
            // The report is saved before the child rows, which all take report.getId().
            gr.save(report);

            List<MonitoringReportContainer> reportContainers = new ArrayList<>();
            MonitoringReportContainer reportContainer = null;
            // Each requested container becomes a row whose source type is parsed from its vid; an
            // unknown type name throws and aborts the creation.
            for (MonitoringReportContainerDto reportContainerDto : request.getContainers()) {
                Pair<String, Long> typeId = InventoryTypeService.fromVid(reportContainerDto.getSourceVid());
                VmwareConstants.TYPE sourceType = VmwareConstants.TYPE.valueOf(typeId.getOne());
                VmwareDiscoveryItem discoveryItem = null;
                // Datastore datacenter containers get no discovery item, so their discoveryItemId
                // is left unset.
                if (!sourceType.equals(VmwareConstants.TYPE.VMWARE_DATASTORE_DC_CONTAINER)) {
                    discoveryItem = vmwareMonitoringService.getVmwareDiscoveryItem(reportContainerDto.getSourceVid());
                }
                reportContainer = new MonitoringReportContainer()
                        .setReportId(report.getId()).setSourceVid(reportContainerDto.getSourceVid())
                        .setPosition(reportContainerDto.getPosition())
                        .setSourceType(sourceType).setAdded(dateTime);
                if (discoveryItem != null)
                    reportContainer.setDiscoveryItemId(discoveryItem.getId());
                // The monitored flag is true for ESX containers of HOST reports and for vCenter or
                // ESX containers of INFRASTRUCTURE reports; processInfrastructureReport reads only
                // monitored containers.
                if ((MonitoringReport.REPORT_TYPE.HOST.equals(request.getType())
                        && VmwareConstants.TYPE.VMWARE_ESX.equals(sourceType))
                        || (MonitoringReport.REPORT_TYPE.INFRASTRUCTURE.equals(request.getType()) && (VmwareConstants.TYPE.VMWARE_VC
                        .equals(sourceType)
                        || VmwareConstants.TYPE.VMWARE_ESX.equals(sourceType)))) {
                    reportContainer.setMonitored(true);
                } else {
                    reportContainer.setMonitored(false);
                }
                reportContainers.add(reportContainer);
            }

            if (!reportContainers.isEmpty())
                gr.save(reportContainers);

            List<MonitoringReportObject> reportObjects = new ArrayList<>();
            MonitoringReportObject reportObject = null;
            // Each object is linked to the container whose source vid matches its parent container
            // vid, or to null when none matches.
            for (MonitoringReportObjectDto reportObjectDto : request.getObjects()) {
                MonitoringReportContainer container = reportContainers.stream()
                        .filter(item -> item.getSourceVid().equals(reportObjectDto.getParentContainerSourceVid()))
                        .findFirst().orElse(null);
                // The discovery item is looked up for every object and its id is read directly,
                // with no datastore-container exception as for containers.
                VmwareDiscoveryItem discoveryItem = vmwareMonitoringService
                        .getVmwareDiscoveryItem(reportObjectDto.getSourceVid());
                reportObject = new MonitoringReportObject().setReportId(report.getId())
                        .setSourceVid(reportObjectDto.getSourceVid())
                        .setDiscoveryItemId(discoveryItem.getId()).setSourceParent(container)
                        .setPosition(reportObjectDto.getPosition()).setTemplate(false)
                        .setAdded(dateTime);
                reportObjects.add(reportObject);
            }

            if (!reportObjects.isEmpty())
                gr.save(reportObjects);
            // Replaces any excluded vids stored for the report with the requested ones.
            saveMonitoringReportExcludeVid(request.getExcludedVid(), report.getId(), dateTime);

            // A schedule row is saved and registered only when the request carries one; the saved
            // instance returned by gr.save is the one handed to the scheduler.
            if (request.getSchedule() != null) {
                MonitoringReportScheduleProperties schedule = new MonitoringReportScheduleProperties()
                        .setReportId(report.getId());
                toMonitoringReportScheduleProperties(request.getSchedule(), schedule);
                schedule = gr.save(schedule);
                vmwareMonitoringReportScheduleOperation.addToScheduler(report, schedule);
            }
            // The event is published after every row has been saved.
            alerter.eventInfo(EventConstants.SOURCE.MONITORING,
                    new MonitoringReportSavedEvent(report.getId(), CommonConstants.HvType.VMWARE));
        } catch (Throwable t) {
            throw new VmwareMonitoringReportServiceException(t);
        }
    }

    /**
     * Updates a report definition in place, reconciling containers and objects by source vid into
     * kept, added and removed rows, replacing excluded vids, syncing the schedule and publishing
     * an event only when the date range or the set of containers or objects changed.
     */
    public void edit(SaveMonitoringReportRequest request) throws VmwareMonitoringReportServiceException {
        try {
            // Set when the date settings change or when any container or object is added or
            // removed; name, description, email, position or schedule changes alone leave it
            // false.
            Boolean hasChanged = false;
            DateTime dateTime = DatetimeUtils.getCurrentDatetime();
            MonitoringReport report = (MonitoringReport) InventoryUtils.get(gr, request.getVid());

            if (!request.getDateType().equals(report.getDateType()))
                hasChanged = true;
            else {
                // For a CUSTOM date type the range counts as changed when either bound differs in
                // milliseconds; for other date types only the date type itself is compared.
                if (MonitoringReport.REPORT_DATE_TYPE.CUSTOM.equals(report.getDateType())
                        && (request.getFromDate().getMillis() != report.getFromDate().getMillis()
                        || request.getToDate().getMillis() != report.getToDate().getMillis())) {
                    hasChanged = true;
                }
            }

            // Every definition field is overwritten from the request, and the report is saved
            // before its children are reconciled.
            report.setName(request.getName()).setDescription(request.getDescription())
                    .setType(request.getType()).setEmailAddress(request.getEmailAddress())
                    .setIsSentMail(request.getIsSentMail()).setDateType(request.getDateType())
                    .setFromDate(request.getFromDate()).setToDate(request.getToDate())
                    .setUpdated(dateTime).setGroupId(request.getGroupId());
            gr.save(report);

            List<MonitoringReportContainer> reportContainers = gr.getMultipleByAttribute(
                    MonitoringReportContainer.class, null, new Object[]{"reportId", report.getId()});

            // Request containers keyed by source vid; for duplicate vids the last one wins.
            Map<String, MonitoringReportContainerDto> reportContainerDtoMap = new HashMap<String, MonitoringReportContainerDto>(
                    2);

            List<MonitoringReportContainer> deleteContainerItems = new ArrayList<>();
            List<MonitoringReportContainer> editContainerItems = new ArrayList<>();
            List<MonitoringReportContainer> addContainerItems = new ArrayList<>();
            MonitoringReportContainer reportContainer = null;
            for (MonitoringReportContainerDto containerDto : request.getContainers()) {
                reportContainerDtoMap.put(containerDto.getSourceVid(), containerDto);
            }

            for (MonitoringReportContainer container : reportContainers) {
                MonitoringReportContainerDto reportDto = reportContainerDtoMap.get(container.getSourceVid());
                // report.getType() is already the requested type here; for HOST reports every
                // existing container is deleted and every requested container is re-added as a new
                // row below.
                if (MonitoringReport.REPORT_TYPE.HOST.equals(report.getType())) {
                    deleteContainerItems.add(container);
                    continue;
                }
                // For other report types a container still present in the request keeps its row
                // with the new position, and the rest are deleted.
                if (reportDto == null) {
                    deleteContainerItems.add(container);
                } else {
                    container.setPosition(reportDto.getPosition());
                    editContainerItems.add(container);
                }
            }

            // Requested containers with no kept row become new rows, built with the same type,
            // discovery item and monitored rules as in create.
            for (MonitoringReportContainerDto reportContainerDto : request.getContainers()) {
                reportContainer = editContainerItems.stream()
                        .filter(item -> item.getSourceVid().equals(reportContainerDto.getSourceVid())).findFirst()
                        .orElse(null);

                if (reportContainer == null) {
                    Pair<String, Long> typeId = InventoryTypeService.fromVid(reportContainerDto.getSourceVid());
                    VmwareConstants.TYPE sourceType = VmwareConstants.TYPE.valueOf(typeId.getOne());
                    VmwareDiscoveryItem discoveryItem = null;
                    if (!sourceType.equals(VmwareConstants.TYPE.VMWARE_DATASTORE_DC_CONTAINER)) {
                        discoveryItem = vmwareMonitoringService
                                .getVmwareDiscoveryItem(reportContainerDto.getSourceVid());
                    }
                    reportContainer = new MonitoringReportContainer()
                            .setReportId(report.getId()).setSourceVid(reportContainerDto.getSourceVid())
                            .setPosition(reportContainerDto.getPosition())
                            .setSourceType(sourceType).setAdded(dateTime);
                    if (discoveryItem != null)
                        reportContainer.setDiscoveryItemId(discoveryItem.getId());
                    if ((MonitoringReport.REPORT_TYPE.HOST.equals(request.getType())
                            && VmwareConstants.TYPE.VMWARE_ESX.equals(sourceType))
                            || (MonitoringReport.REPORT_TYPE.INFRASTRUCTURE.equals(request.getType())
                            && (VmwareConstants.TYPE.VMWARE_VC.equals(sourceType)
                            || VmwareConstants.TYPE.VMWARE_ESX.equals(sourceType)))) {
                        reportContainer.setMonitored(true);
                    } else {
                        reportContainer.setMonitored(false);
                    }
                    addContainerItems.add(reportContainer);
                }
            }

            // Adding or removing containers marks a change; position updates alone do not.
            if (!deleteContainerItems.isEmpty() || !addContainerItems.isEmpty())
                hasChanged = true;

            // Kept and new containers are saved together before objects are handled, so objects
            // can link to the new container rows.
            editContainerItems.addAll(addContainerItems);
            gr.save(editContainerItems);

            List<MonitoringReportObject> reportObjects = gr.getMultipleByAttribute(MonitoringReportObject.class,
                    null, new Object[] { "reportId", report.getId() });

            Map<String, MonitoringReportObjectDto> reportObjectDtoMap = new HashMap<>(2);
            Map<String, MonitoringReportObject> reportObjectMap = new HashMap<>(2);

            List<MonitoringReportObject> deleteObjectItems = new ArrayList<>();
            List<MonitoringReportObject> editObjectItems = new ArrayList<>();
            List<MonitoringReportObject> addObjectItems = new ArrayList<>();
            MonitoringReportObject reportObject = null;

            for (MonitoringReportObjectDto reportObjectDto : request.getObjects()) {
                reportObjectDtoMap.put(reportObjectDto.getSourceVid(), reportObjectDto);
            }

            // Objects are matched by source vid; a kept object takes its new position and its
            // parent from kept or new containers, so it never points at a container being deleted.
            for (MonitoringReportObject object : reportObjects) {
                MonitoringReportObjectDto reportObjectDto = reportObjectDtoMap.get(object.getSourceVid());
                if (reportObjectDto == null) {
                    deleteObjectItems.add(object);
                } else {
                    MonitoringReportContainer container = editContainerItems.stream()
                            .filter(item -> item.getSourceVid().equals(reportObjectDto.getParentContainerSourceVid()))
                            .findFirst().orElse(null);
                    object.setPosition(reportObjectDto.getPosition());
                    object.setSourceParent(container);

                    editObjectItems.add(object);
                    reportObjectMap.put(object.getSourceVid(), object);
                }
            }

            // Requested objects with no kept row become new rows, linked to their parent container
            // or to null when none matches.
            for (MonitoringReportObjectDto reportObjectDto : request.getObjects()) {
                reportObject = reportObjectMap.get(reportObjectDto.getSourceVid());
                if (reportObject == null) {
                    MonitoringReportContainer container = editContainerItems.stream()
                            .filter(item -> item.getSourceVid().equals(reportObjectDto.getParentContainerSourceVid()))
                            .findFirst().orElse(null);
                    VmwareDiscoveryItem discoveryItem = vmwareMonitoringService
                            .getVmwareDiscoveryItem(reportObjectDto.getSourceVid());
                    reportObject = new MonitoringReportObject().setReportId(report.getId())
                            .setSourceVid(reportObjectDto.getSourceVid())
                            .setDiscoveryItemId(discoveryItem.getId()).setSourceParent(container)
                            .setPosition(reportObjectDto.getPosition()).setTemplate(false)
                            .setAdded(dateTime);
                    addObjectItems.add(reportObject);
                }
            }

            if (!deleteObjectItems.isEmpty() || !addObjectItems.isEmpty())
                hasChanged = true;

            // Removed objects are deleted before kept and new objects are saved together.
            if (!deleteObjectItems.isEmpty()) {
                gr.remove(deleteObjectItems);
            }
            editObjectItems.addAll(addObjectItems);
            gr.save(editObjectItems);

            // Container deletions run after the object rows have been saved with their new
            // parents.
            if (!deleteContainerItems.isEmpty()) {
                gr.remove(deleteContainerItems);
            }

            saveMonitoringReportExcludeVid(request.getExcludedVid(), report.getId(), dateTime);

            // With a schedule in the request the existing schedule row is updated, or a new one
            // created, and registered again; without one any existing schedule is removed from the
            // scheduler and deleted.
            if (request.getSchedule() != null) {
                MonitoringReportScheduleProperties schedule = gr.getSingleByAttribute(
                        MonitoringReportScheduleProperties.class, null, new Object[] { "reportId", report.getId() });
                if (schedule == null)
                    schedule = new MonitoringReportScheduleProperties().setReportId(report.getId());
                toMonitoringReportScheduleProperties(request.getSchedule(), schedule);
                schedule = gr.save(schedule);
                vmwareMonitoringReportScheduleOperation.addToScheduler(report, schedule);
            } else {
                MonitoringReportScheduleProperties schedule = gr
                        .getSingleByAttribute(MonitoringReportScheduleProperties.class, null,
                                new Object[] { "reportId", report.getId() });

                if (schedule != null) {
                    vmwareMonitoringReportScheduleOperation.removeFromScheduler(report, schedule);
                    gr.remove(schedule);
                }
            }

            // The event goes out only for changes tracked in hasChanged.
            if (hasChanged)
                alerter.eventInfo(EventConstants.SOURCE.MONITORING,
                        new MonitoringReportSavedEvent(report.getId(), CommonConstants.HvType.VMWARE));
        } catch (Throwable t) {
            throw new VmwareMonitoringReportServiceException(t);
        }
    }

    /**
     * Replaces the report's excluded vids: all stored rows for the report are deleted, then one
     * row is written per given vid; a null or empty array leaves the report with none.
     */
    private void saveMonitoringReportExcludeVid(String[] excludedVids, Long reportId, DateTime datetime) {
        List<MonitoringReportExcludedVid> reportExcludedVids = gr.getMultipleByAttribute(
                MonitoringReportExcludedVid.class, null, new Object[] { "reportId", reportId });
        if ((reportExcludedVids != null)) {
            if (!reportExcludedVids.isEmpty())
                gr.remove(reportExcludedVids);
        }

        // The array is turned into a list through CollectionUtils.arlm, and duplicate vids are
        // kept as separate rows.
        List<String> excludedVidList = excludedVids == null ? new ArrayList<>()
                : CollectionUtils.arlm(excludedVids);
        if (excludedVidList.size() > 0) {
            reportExcludedVids = new ArrayList<>(excludedVidList.size());
            for (String vid : excludedVidList)
                reportExcludedVids.add(new MonitoringReportExcludedVid().setReportId(reportId)
                        .setExcludedVid(vid).setAdded(datetime));
            gr.save(reportExcludedVids);
        }
    }

    /**
     * Copies every schedule field from the DTO onto the given entity in place, converting the type
     * through DtoHelperService to ScheduleConstants.ScheduleType; the caller saves the entity
     * afterwards.
     */
    private void toMonitoringReportScheduleProperties(MonitoringReportScheduleDto scheduleDto,
                                                      MonitoringReportScheduleProperties schedule) {
        schedule
                .setEnabled(scheduleDto.getEnabled())
                .setType(
                        DtoHelperService.convertTo(ScheduleConstants.ScheduleType.class, scheduleDto.getType()))
                .setEvery(scheduleDto.getEvery()).setStartTime(scheduleDto.getStartTime())
                .setEndTime(scheduleDto.getEndTime()).setTimezone(scheduleDto.getTimezone())
                .setTimezoneOffsetMs(scheduleDto.getTimezoneOffsetMs()).setOn(scheduleDto.getOn());
    }
}
