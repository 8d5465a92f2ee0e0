/*
 * Connects the global search to the "vcloud" inventory. The protected and unprotected item
 * searches delegate SQL building to fresh query objects. The protected-item detail decodes the vid
 * into a type and an id, loads the vApp or VM through the GenericResolver, gathers the jobs that
 * use it as source or target and fills a matching info DTO. The replica and sub-type methods shown
 * return null or do nothing.
 */
package com.company.product.hypervisors.vcloud.globalsearch.facade;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.hypervisors.vcloud.globalsearch.dto.item.VappInfoDto;
import com.company.product.api.hypervisors.vcloud.globalsearch.dto.item.VmInfoDto;
import com.company.product.api.services.globalsearch.dto.ItemDto;
import com.company.product.api.services.globalsearch.dto.protecteditem.ProtectedItemDetailResponse;
import com.company.product.api.services.globalsearch.dto.replica.ReplicaDetailResponse;
import com.company.product.api.services.globalsearch.dto.shared.JobItemDto;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.vcloud.discovery.core.model.Vapp;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vcloud.globalsearch.facade.query.search.protecteditem.GlobalSearchVcloudProtectedItemQuery;
import com.company.product.hypervisors.vcloud.globalsearch.facade.query.search.unprotecteditem.GlobalSearchVcloudUnprotectedItemQuery;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.globalsearch.facade.GlobalSearchServiceException;
import com.company.product.services.globalsearch.facade.integration.GlobalSearchHypervisorIntegration;
import com.company.product.services.globalsearch.facade.integration.protecteditem.GlobalSearchProtectedItemService;
import com.company.product.services.globalsearch.facade.integration.replica.GlobalSearchReplicaService;
import com.company.product.services.inventory.core.type.InventoryTypeService;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class GlobalSearchVcloudIntegration implements GlobalSearchHypervisorIntegration {

  @Autowired
  private GenericResolver gr;

  @Autowired
  private GlobalSearchReplicaService globalSearchReplicaService;

  @Autowired
  private GlobalSearchProtectedItemService globalSearchProtectedItemService;

  @Override
  public ReplicaDetailResponse getReplicaDetail(Long id) throws GlobalSearchServiceException {
    return null;
  }

  @Override
  public ProtectedItemDetailResponse getProtectedItemDetail(String vid) throws GlobalSearchServiceException {
    try {
      // fromVid splits the vid into a type string (getOne) and a numeric id (getTwo). The type
      // string is converted to a VCLOUD_TYPE to choose the detail builder.
      Pair<String, Long> pair = InventoryTypeService.fromVid(vid);
      ApiConstants.VCLOUD_TYPE vcloudVmType = DtoHelperService.convertTo(ApiConstants.VCLOUD_TYPE.class, pair.getOne());

      switch (vcloudVmType) {
        case VCLOUD_VAPP: {
          return getVappDetail(pair.getTwo());
        }
        case VCLOUD_VM: {
          return getVmDetail(pair.getTwo());
        }
        // Any other VCLOUD_TYPE value yields a null response, not an error.
        default: {
          return null;
        }
      }
    } catch (Throwable t) {
      // The builders' own GlobalSearchServiceException is caught here too and ends up wrapped a
      // second time.
      throw new GlobalSearchServiceException(t);
    }
  }

  @Override
  public List<String> buildProtectedItemQuery(String searchText) {
    // Creates a new query object on every call and returns its SQL strings for the given search
    // text.
    return new GlobalSearchVcloudProtectedItemQuery().buildSqlQueries(searchText);
  }

  @Override
  public List<String> buildUnprotectedItemQuery(String searchText) {
    return new GlobalSearchVcloudUnprotectedItemQuery().buildSqlQueries(searchText);
  }

  @Override
  public List<String> buildReplicaQuery(String searchText) {

    return null;
  }

  @Override
  public String getSubTypeString(Object subType) {
    return null;
  }

  @Override
  public void updateSubTypeItem(ItemDto item) {
    // no need for vcloud
  }

  /**
   * Loads the VM by its numeric id, then rebuilds its vid with toVid, so the job lookup uses the
   * entity's own vid rather than the one the caller passed in.
   */
  private ProtectedItemDetailResponse getVmDetail(Long id) throws GlobalSearchServiceException {
    try {
      VirtualMachine vm = gr.get(VirtualMachine.class, id);
      String vid = InventoryTypeService.toVid(vm);

      List<JobItemDto> jobs = globalSearchProtectedItemService.getJobsUseProtectedItemAsEitherSourceOrTarget(vid);

      VmInfoDto vmInfo = new VmInfoDto();
      // Walks from the VM through its vApp to the vcloud director's name, and through the vApp's
      // vdc to the organization. A missing entity or a null link throws, and the throwable is
      // wrapped below.
      vmInfo.setVcloudServer(vm.getVapp().getVirtualCenter().getVcloudDirector().getName());
      vmInfo.setOrganization(vm.getVapp().getVdc().getOrganization().getName());
      vmInfo.setVapp(vm.getVapp().getName());
      // The size comes from the capacity and the allocated size from the allocated value, both
      // taken in KB.
      vmInfo.setSize(vm.getCapacityKb());
      vmInfo.setAllocatedSize(vm.getAllocatedKb());
      return new ProtectedItemDetailResponse().setJobs(jobs).setItemInfo(vmInfo);
    } catch (Throwable t) {
      throw new GlobalSearchServiceException(t);
    }
  }


  private ProtectedItemDetailResponse getVappDetail(Long id) throws GlobalSearchServiceException {
    try {
      Vapp vapp = gr.get(Vapp.class, id);

      // Fetches every VM whose vapp attribute is this vApp, to list their names in the detail.
      List<VirtualMachine> virtualMachines = gr.getMultipleByAttribute(VirtualMachine.class, null, "vapp", vapp);
      // A HashSet drops repeated names and keeps no order. Two VMs named the same give one entry,
      // and null list entries are skipped.
      Collection<String> vms = new HashSet<>(virtualMachines.size());
      for (VirtualMachine vm : virtualMachines) {
        if (vm != null) {
          vms.add(vm.getName());
        }
      }

      String vid = InventoryTypeService.toVid(vapp);

      List<JobItemDto> jobs = globalSearchProtectedItemService.getJobsUseProtectedItemAsEitherSourceOrTarget(vid);

      VappInfoDto vappInfo = new VappInfoDto();
      // The server name comes from the vApp's virtual center and the organization from its vdc.
      // The vdc's own name is also shown as the virtual data center.
      vappInfo.setVcloudServer(vapp.getVirtualCenter().getVcloudDirector().getName());
      vappInfo.setOrganization(vapp.getVdc().getOrganization().getName());
      vappInfo.setVirtualDataCenter(vapp.getVdc().getName());
      vappInfo.setVms(vms);

      return new ProtectedItemDetailResponse().setJobs(jobs).setItemInfo(vappInfo);
    } catch (Throwable t) {
      throw new GlobalSearchServiceException(t);
    }
  }
}
