/*
 * Discovers a Hyper-V host from a computer-system record and saves it. It also looks up stored
 * hosts by discovery item, cluster, hostname or partial name. discover gathers identity values
 * through gatherIdentityInfo and asks the identification service for a matching stored host. It
 * then fills in identity, hardware and version fields and saves the host inside a write block,
 * while holding an exclusive lock that the finally block releases. In cluster mode the host hangs
 * off the cluster and its former host-type discovery item is removed after the save; otherwise it
 * hangs off the request's discovery item.
 */
package com.company.product.hypervisors.hyperv.discovery.core.services.host;

import com.company.product.hypervisors.hyperv.discovery.core.exception.HypervDiscoveryServiceException;
import com.company.product.hypervisors.hyperv.discovery.core.identification.HypervIdentificationService;
import com.company.product.hypervisors.hyperv.discovery.core.identification.call.FindLocalHostRequest;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervCluster;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.hypervisors.hyperv.discovery.core.operations.RemoveDiscoveryItemOperation;
import com.company.product.hypervisors.hyperv.discovery.core.operations.refresh.RefreshContext;
import com.company.product.hypervisors.hyperv.discovery.core.services.ClusterService;
import com.company.product.hypervisors.hyperv.discovery.core.services.call.HostDiscoveryRequest;
import com.company.product.hypervisors.hyperv.discovery.core.services.vm.VirtualMachineService;
import com.company.product.hypervisors.hyperv.util.HypervUtils;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.annotations.NN;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;

import intel.management.wsman.constants.HypervJavaConstants;
import intel.management.wsman.core.exception.HypervException;
import intel.management.wsman.core.model.cim.Win32_ComputerSystem;
import intel.management.wsman.core.model.cim.Win32_ComputerSystemProduct;
import intel.management.wsman.core.model.cim.Win32_NetworkAdapterConfiguration;
import intel.management.wsman.core.model.cim.Win32_Processor;
import intel.management.wsman.core.model.hyperv.HypervVersion;
import intel.management.wsman.core.model.hyperv.Msvm_ComputerSystem;
import intel.management.wsman.core.model.hyperv.Msvm_Memory;
import intel.management.wsman.core.model.hyperv.Msvm_Processor;
import intel.management.wsman.core.services.HypervHostService;
import intel.management.wsman.core.services.HypervService;

import java.math.BigInteger;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service("HypervHostService")
public class HostService {

   @Autowired
   @Qualifier("AlerterDiscovery")
   private Alerter alerter;

   @Autowired
   private GenericResolver gr;

   @Autowired
   private HypervIdentificationService identificationService;

   @Autowired
   private RemoveDiscoveryItemOperation removeDiscoveryItemOperation;

   @Autowired
   private LockService lockService;

   @Autowired
   private VirtualMachineService virtualMachineService;

   @Autowired
   private ClusterService clusterService;

   /**
    * Owner recorded on every lock this service takes; it is static, so all calls share it.
    */
   private static LockOwner DEFAULT_LOCK_OWNER = LockOwner.create("Hyper-V Host service");


   /**
    * A single try wraps the whole run, so any failure, including one from locking or saving, is
    * rethrown as HypervDiscoveryServiceException, while the finally block still unlocks whatever
    * lock was obtained.
    */
   public HypervHost discover(HostDiscoveryRequest request) throws HypervDiscoveryServiceException {
      LockResult lock = null;

      try{
         Msvm_ComputerSystem hypervHost = request.getComputerSystem();
         RefreshContext context = request.getRefreshContext();
         HypervDiscoveryItem di = context.getDiscoveryItem();
         HypervService hypervService = context.getHypervService();

         // In cluster mode the name comes from the Hyper-V record, otherwise from the discovery
         // item; this same name is saved as the host's name further down.
         String hostDisplayName = context.isClusterMode() ? hypervHost.getName() : di.getName();
         alerter.l7info(Options.prefixedBy(new Identifiable[]{di}),
            "hyperv.services.host.start", hostDisplayName, hypervHost.toString());

         HostIdentityInfo identity = gatherIdentityInfo(hypervService, hypervHost, context.getCluster());

         // The request carries the item, the gathered identity and setAllowAlienDi(false); a null
         // result means no stored host matched, and a fresh HypervHost is built instead.
         FindLocalHostRequest findRequest = new FindLocalHostRequest()
            .setDi(di)
            .setIdentity(identity)
            .setAllowAlienDi(false);
         HypervHost foundHost = identificationService.findLocalHost(findRequest);
         HypervHost host = foundHost == null ? new HypervHost() : foundHost;
         HypervDiscoveryItem diToMergeCandidate = null;
         // A null id marks a host not yet persisted, so the added timestamp and zero flags are set
         // only when the host is first created.
         if (host.getId() == null){
            host.setAdded(context.getTimestamp()).setFlags(0L);
         }

         if (context.isClusterMode()) {
            // The host's previous discovery item is read before the host is detached from it here,
            // so that the old item can still be removed after the save.
            diToMergeCandidate = foundHost != null ? getDi(foundHost) : null;
            host.setCluster(context.getCluster()).setDiscoveryItem(null);
         } else {
            host.setCluster(null).setDiscoveryItem(di);
         }

         HypervHostService hypervHostService = hypervService.getHypervHostService();
         // Each identity value overwrites the stored one only when present, so a value missing on
         // this run keeps the earlier one.
         if (identity.getUuid() != null){
            host.setUuid(identity.getUuid());
         }

         if (identity.getBiosGuid() != null){
            host.setBiosGuid(identity.getBiosGuid());
         }

         if (identity.getServiceTag() != null){
            host.setServiceTag(identity.getServiceTag());
         }

         if (identity.getHostname() != null){
            host.setHostname(identity.getHostname());
         }

         // A stored host is locked by its own record; a new host has no id yet, so it is locked by
         // a string key built from the Hyper-V host name and the discovery item id.
         if (host.getId() != null) {
            lock = lockService.lock(LockRequest.exclusive(host, DEFAULT_LOCK_OWNER, true, LockingConstants.LOCK_REASON.DISCOVER));
         } else {
            String lockUuid = createLockUuid(di, hypervHost);
            LockRequest lockRequest = LockRequest.exclusive(lockUuid, DEFAULT_LOCK_OWNER, LockingConstants.LOCK_REASON.DISCOVER);
            lock = lockService.lock(lockRequest);
         }

         // When the lock is held elsewhere, the blocking activity is logged and the host is
         // returned unsaved; the finally block still passes this result to unlock.
         if (lock.notGranted()) {
            alerter.l7warn("hyperv.services.discovery.host.cannot.lock", hypervHost.getElementName(), LockUtils.getBlockingActivity(lock, gr));
            return host;
         }

         Hierarchical.CONDITION condition = Hierarchical.CONDITION.NORMAL;
         int healthState = hypervHost.getHealthState();
         // health state 25 marks the host as inaccessible
         if (healthState == 25){
            condition = Hierarchical.CONDITION.INACCESSIBLE;
         }

         Msvm_Memory memoryInfo = hypervHost.getMemory();
         // Memory is block count times block size, then whole MB by integer division: 4,194,304
         // blocks of 1,024 bytes give 4,294,967,296 bytes, which is 4,096 MB.
         BigInteger memoryBytes = memoryInfo.getNumberOfBlocks().multiply(memoryInfo.getBlockSize());
         long memoryMb = memoryBytes.divide(BigInteger.valueOf(1024 * 1024)).longValue();

         List<Msvm_Processor> processorInfo = hypervHost.getProcessor();
         // Core count is the number of processor entries on the Hyper-V record, independent of the
         // socket count below.
         int coreCount = processorInfo.size();

         List<Win32_Processor> hostProcessors = hypervHostService.getHostProcessors();
         alerter.l7info(Options.prefixedBy(new Identifiable[]{di}), "hyperv.services.host.cpu", hostProcessors.isEmpty() ? "" : StringUtils.join(hostProcessors, "\n\n"));

         // An entry counts toward sockets only if its status is nonzero or it has a processor id;
         // the filtered list is logged only when the filter dropped something.
         List<Win32_Processor> validHostProcessors = hostProcessors.stream()
            .filter(p -> p.getCpuStatus() != 0 || p.getProcessorId() != null)
            .collect(Collectors.toList());

         if (hostProcessors.size() != validHostProcessors.size()) {
            alerter.l7info(Options.prefixedBy(new Identifiable[]{di}), "hyperv.services.host.cpu.valid", validHostProcessors.isEmpty() ? "" : StringUtils.join(validHostProcessors, "\n\n"));
         }

         // Socket count never falls below one: no valid entries give 1, otherwise one per valid
         // entry, so two valid out of three reported give 2.
         int socketCount = validHostProcessors.isEmpty() ? 1 : validHostProcessors.size();

         String version = HypervUtils.getHypervVersionString(hypervHostService.getHypervVersion());

         host.setName(hostDisplayName)
            .setCoreCount(coreCount)
            .setSocketCount(socketCount)
            .setMemorySize(memoryMb)
            .setVersion(version)
            .setUpdated(context.getTimestamp());
         host.setCondition(condition);

         gr.write(() -> {
            gr.save(host);
            alerter.l7info(Options.prefixedBy(new Identifiable[]{di}), "hyperv.services.host.end", hostDisplayName, host.toString());
         });

         // Only a discovery item of host type is removed, and a failure there is only logged, so
         // the saved host is still returned.
         if (diToMergeCandidate != null && HypervDiscoveryItem.TYPE.HOST.equals(diToMergeCandidate.getType())){
            try{
               removeDiscoveryItemOperation.run(diToMergeCandidate);
            } catch (Throwable t) {
               alerter.error(t);
            }
         }

         return host;
      } catch (Throwable t){
         throw new HypervDiscoveryServiceException(t);
      } finally{
         if (lock != null) {
            lockService.unlock(lock);
         }
      }
   }

   /**
    * For example, host name HV01 with discovery item id 7 gives the key HV01_7.
    */
   private String createLockUuid(HypervDiscoveryItem di, Msvm_ComputerSystem hypervHost) {
      return hypervHost.getName() + "_" + di.getId();
   }

   /**
    * A discovery item tied to a cluster lists that cluster's hosts; otherwise it lists the hosts
    * attached directly to the item.
    */
   public List<HypervHost> getByDiscoveryItem(HypervDiscoveryItem di) throws HypervDiscoveryServiceException {
      HypervCluster cluster = clusterService.getByDiscoveryItem(di);
      return cluster == null ? getByDiscoveryItemDirectly(di) : getByCluster(cluster);
   }

   public List<HypervHost> getByDiscoveryItemDirectly(HypervDiscoveryItem di) throws HypervDiscoveryServiceException {
      try {
         return gr.getMultipleByAttribute(HypervHost.class, Restriction.NAME_ASC_CI, "discoveryItem", di);
      } catch (Throwable t){
         throw new HypervDiscoveryServiceException(t);
      }
   }

   public List<HypervHost> getByCluster(HypervCluster cluster) throws HypervDiscoveryServiceException {
      try {
         return gr.getMultipleByAttribute(HypervHost.class, Restriction.NAME_ASC_CI, "cluster", cluster);
      } catch (Throwable t){
         throw new HypervDiscoveryServiceException(t);
      }
   }

   public List<HypervHost> getByCluster(HypervCluster cluster, String filter) throws HypervDiscoveryServiceException {
      try {
         return gr.searchByPartialName(HypervHost.class, filter, "cluster", cluster);
      } catch (Throwable t){
         throw new HypervDiscoveryServiceException(t);
      }
   }

   /**
    * Both attributes must match, so only hosts of this cluster with exactly this hostname are
    * returned.
    */
   public List<HypervHost> getByClusterAndHostName(HypervCluster cluster, String hostName) throws HypervDiscoveryServiceException {
      try {
         return gr.getMultipleByAttribute(HypervHost.class, Restriction.NAME_ASC_CI, "cluster", cluster, "hostname", hostName);
      } catch (Throwable t){
         throw new HypervDiscoveryServiceException(t);
      }
   }

   public List<HypervHost> getByDiscoveryItem(HypervDiscoveryItem di, String filter) throws HypervDiscoveryServiceException {
      try {
         return gr.searchByPartialName(HypervHost.class, filter, "discoveryItem", di);
      } catch (Throwable t){
         throw new HypervDiscoveryServiceException(t);
      }
   }

   /**
    * Packs product, computer-system and version data from the host service, together with the host
    * name and instance id, into a HostIdentityInfo. A missing WMI object leads to a warning and a
    * fallback rather than a failure.
    */
   public HostIdentityInfo gatherIdentityInfo(HypervService hypervService, Msvm_ComputerSystem host, @N HypervCluster parentCluster) throws HypervException {
      HypervHostService hypervHostService = hypervService.getHypervHostService();
      Win32_ComputerSystemProduct computerSystemProduct = hypervHostService.getComputerSystemProduct();
      Win32_ComputerSystem computerSystem = hypervHostService.getComputerSystem();
      String name = host.getName();
      HypervVersion hypervVersion = hypervHostService.getHypervVersion();
      // An unknown Hyper-V version is recorded as "0" instead of its version string.
      String version = hypervVersion.getVersion() == HypervJavaConstants.HYPERV_VERSION.UNKNOWN ? "0" : hypervVersion.getVersionString();

      String biosGuid = null;
      String serviceTag = null;
      // Without a product record the BIOS GUID and service tag stay null, and discover then keeps
      // any stored values for them.
      if (computerSystemProduct == null){
         alerter.l7warn("hyperv.services.host.no.computersystemproduct", name);
      } else {
         biosGuid= computerSystemProduct.getUUID();
         serviceTag = computerSystemProduct.getIdentifyingNumber();
      }

      String hostname = null;
      if (computerSystem != null) {
         hostname = computerSystem.getDNSHostName();
      } else {
         alerter.l7warn("hyperv.services.host.no.hostname", name);
         List<Win32_NetworkAdapterConfiguration> networkConfiguration = hypervHostService.getNetworkAdapterConfigurations();

         // The set collapses duplicate DNS names across adapters, so two adapters reporting the
         // same name count as one candidate.
         Set<String> candidateHostNames = new HashSet<>();
         for (Win32_NetworkAdapterConfiguration configuration : networkConfiguration) {
            if (configuration.getDNSHostName() != null && !configuration.getDNSHostName().isEmpty()) {
               candidateHostNames.add(configuration.getDNSHostName());
            }
         }

         // One distinct name is used directly, and none falls back to the Hyper-V record's name.
         // With several, the first from the unordered set is taken and all candidates are logged.
         if (candidateHostNames.size() == 1) {
            hostname = candidateHostNames.iterator().next();
         } else if (candidateHostNames.isEmpty()) {
            hostname = name;
            alerter.l7warn("hyperv.services.host.no.hostname2", name);
         } else {
            hostname = candidateHostNames.iterator().next();
            alerter.l7warn("hyperv.services.host.no.hostname3", StringUtils.join(candidateHostNames, ","));
         }
      }

      // For a clustered host, the chosen name is passed with the cluster's FQDN through
      // HypervUtils.resolveHostName.
      if (parentCluster != null) {
         hostname = HypervUtils.resolveHostName(parentCluster.getFqdn(), hostname);
      }

      // The Hyper-V instance id becomes the uuid in the identity handed to host matching.
      String uuid = host.getInstanceId().toString();

      return new HostIdentityInfo(name, uuid, biosGuid, serviceTag, hostname, version);
   }

   /**
    * A host's descendants are only its virtual machines, as counted by the VM service; any failure
    * is rethrown as HypervException.
    */
   public int countDescendants(@NN HypervHost host) throws HypervException {
      try {
         int total = 0;
         total += virtualMachineService.countByHost(host);
         return total;
      } catch (Throwable t){
         throw new HypervException(t);
      }
   }

   /**
    * Each host of the cluster counts once, plus its virtual machines: 2 hosts running 3 and 4 VMs
    * give 2 + 3 + 4 = 9.
    */
   public int countDescendantsByCluster(@NN HypervCluster cluster) throws HypervException {
      try {
         int total = 0;
         Collection<HypervHost> hosts = gr.getMultipleByAttribute(HypervHost.class, Restriction.withAlias("cluster"), "cluster", cluster);
         total += hosts.size();

         if (hosts.size() > 0) {
            for (HypervHost host : hosts) {
               total += countDescendants(host);
            }
         }
         return total;
      } catch (Throwable t){
         throw new HypervException(t);
      }
   }

   /**
    * Sets the condition and timestamp and saves directly, without taking a lock or opening a write
    * block.
    */
   public void markInaccessible(HypervHost host, DateTime currentDatetime) {
      alerter.l7info("hyperv.services.host.marking.inaccessible", host.getName());
      host.setCondition(Hierarchical.CONDITION.INACCESSIBLE);
      host.setUpdated(currentDatetime);
      gr.save(host);
   }

   /**
    * Runs inside a resolver read block and reattaches the host before following it to its
    * discovery item, which is reattached as well.
    */
   private HypervDiscoveryItem getDi(HypervHost host) throws HypervDiscoveryServiceException {
      try{
         return gr.readAndReturn(new ExecuteAndReturnClosure(){
            @Override
            public <T> T execute() throws Exception {
               HypervHost localHost = gr.reattach(host);
               return gr.reattach(localHost.getDiscoveryItem());
            }
         });
      } catch (Exception e){
         throw new HypervDiscoveryServiceException(e);
      }
   }
}
