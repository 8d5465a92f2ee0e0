/*
 * Names the disks and partitions of a virtual-mount or FLR open result, builds a path resolver
 * from them and logs it as the session result dump. Both methods run the same steps: sort the
 * disks, name each disk by its own name or a per-type counter, then add either the bare disk or
 * each named partition to the resolver. logVirtualMountResult returns the resolver;
 * logFlrOpenResult only logs it. Prototype scope gives each injection point its own instance.
 */
package com.company.product.services.flr.core.session;

import com.company.product.api.plugin.features.flr.call.FlrOpenResult;
import com.company.product.api.plugin.features.flr.model.FlrDisk;
import com.company.product.api.plugin.features.flr.model.FlrPartition;
import com.company.product.api.plugin.features.itemrestore.call.util.FilesystemObjectNameResolver;
import com.company.product.api.plugin.features.virtualmount.call.VirtualMountOpenResult;
import com.company.product.api.plugin.features.virtualmount.model.VirtualMountDisk;
import com.company.product.api.plugin.features.virtualmount.model.VirtualMountPartition;
import com.company.product.services.i18n.Lang;
import com.company.product.services.rts.rts.core.FilesystemObjectNameResolverImpl;
import com.company.product.services.util.logging.Alerter;

import java.util.Arrays;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class SessionLoggingUtils {
   @Autowired
   @Qualifier("AlerterFlr")
   protected Alerter alerter;

   public FilesystemObjectNameResolver logVirtualMountResult(VirtualMountOpenResult result){
      // The result must hold a disk array, because its length is read directly.
      VirtualMountDisk disks[] = result.getDisks();

      FilesystemObjectNameResolverImpl resolver = new FilesystemObjectNameResolverImpl();
      String diskName;
      // Sorting is skipped for zero or one disk; otherwise PHY disks are ranked after LDM and LVM
      // disks.
      if (disks.length > 1) {
         Arrays.sort(disks, (o1, o2) -> VirtualMountDisk.DISK_TYPE.PHY.equals(o1.getType())?1:-1);
      }
      // Counters per disk type for unnamed disks: index 0 for PHY or other types, 1 for LDM, 2 for
      // LVM, each starting its labels at 1. The labels use the rts message keys rather than the
      // flr ones.
      short[] diskCounter = {0,0,0};

      for (VirtualMountDisk disk : disks) {
         // Assemble disk name
         if (disk.getName() != null && ! disk.getName().isEmpty()) {
            diskName = disk.getName();
         } else {
            switch (disk.getType()) {
               case LDM: diskName = Lang.get("services.rts.ldm", ++diskCounter[1] ); break;
               case LVM: diskName = Lang.get("services.rts.lvm", ++diskCounter[2] ); break;
               case PHY:
               default: diskName = Lang.get("services.rts.disk", ++diskCounter[0] ); break;
            }
         }

         VirtualMountPartition[] partitions = disk.getPartitions();
         // A disk with a null or empty partition array is still registered under its disk name, so
         // it appears in the dump.
         if (partitions == null || partitions.length <= 0) { // no partitions
            // add disk without partition
            resolver.addDevice(disk, diskName);

            continue;
         }

         String partName;
         // The counter resets for every disk, so the first unnamed partition of each disk is
         // numbered 1, and its label follows the disk's type.
         short partitionCounter = 0;
         for (VirtualMountPartition partition : partitions) {
            if (partition.getName() != null && ! partition.getName().isEmpty()) {
               partName = partition.getName();
            } else {
               switch (disk.getType()) {
                  case LDM: partName = Lang.get("services.rts.partition.ldm", ++partitionCounter ); break;
                  case LVM: partName = Lang.get("services.rts.partition.lvm", ++partitionCounter ); break;
                  case PHY:
                  default: partName = Lang.get("services.rts.partition.phy", ++partitionCounter ); break;
               }
            }

            resolver.addDevice(disk, diskName, partition, partName);
         }
      }

      // Logs the filled resolver before returning it to the caller for later lookups.
      alerter.l7info("services.rts.init.session.result.dump", resolver);

      return resolver;
   }

   /**
    * Uses the same naming and registration as logVirtualMountResult, applied to FLR disks and
    * partitions, but the resolver is only logged and then dropped.
    */
   public void logFlrOpenResult(FlrOpenResult result){
      FlrDisk disks[] = result.getDisks();

      FilesystemObjectNameResolverImpl resolver = new FilesystemObjectNameResolverImpl();
      String diskName;
      if (disks.length > 1) {
         Arrays.sort(disks, (o1, o2) -> FlrDisk.DISK_TYPE.PHY.equals(o1.getType())?1:-1);
      }
      short[] diskCounter = {0,0,0};

      for (FlrDisk disk : disks) {
         // Assemble disk name
         if (disk.getName() != null && ! disk.getName().isEmpty()) {
            diskName = disk.getName();
         } else {
            switch (disk.getType()) {
               case LDM: diskName = Lang.get("services.rts.ldm", ++diskCounter[1] ); break;
               case LVM: diskName = Lang.get("services.rts.lvm", ++diskCounter[2] ); break;
               case PHY:
               default: diskName = Lang.get("services.rts.disk", ++diskCounter[0] ); break;
            }
         }

         FlrPartition[] partitions = disk.getPartitions();
         // Partitionless FLR disks are added as bare devices, as in the virtual-mount case.
         if (partitions == null || partitions.length <= 0) { // no partitions
            // add disk without partition
            resolver.addDevice(disk, diskName);

            continue;
         }

         String partName;
         short partitionCounter = 0;
         for (FlrPartition partition : partitions) {
            if (partition.getName() != null && ! partition.getName().isEmpty()) {
               partName = partition.getName();
            } else {
               switch (disk.getType()) {
                  case LDM: partName = Lang.get("services.rts.partition.ldm", ++partitionCounter ); break;
                  case LVM: partName = Lang.get("services.rts.partition.lvm", ++partitionCounter ); break;
                  case PHY:
                  default: partName = Lang.get("services.rts.partition.phy", ++partitionCounter ); break;
               }
            }

            resolver.addDevice(disk, diskName, partition, partName);
         }
      }

      // The resolver exists only for this log entry; nothing is returned.
      alerter.l7info("services.rts.init.session.result.dump", resolver);
   }

}
