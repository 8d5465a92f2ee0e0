/*
 * Turns transporter host entities into API DTOs in two forms. Full DTOs are built for each host by
 * the integration matching that host's type. Short DTOs are filled here from the entity and then
 * get a current load from one batched load-stats call for the whole list. Both list methods return
 * an empty list for null or empty input.
 */
package com.company.product.services.transporter.facade;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.transporter.dto.TransporterHostDto;
import com.company.product.api.services.transporter.dto.TransporterHostShortDto;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.TransporterListLoadResponse;
import com.company.product.services.transporter.core.dto.TransporterDetailedLoad;
import com.company.product.services.transporter.facade.integration.TransporterDtoHelperServiceIntegration;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TransporterDtoHelperService {
   
   @Autowired private TransporterService transporterService;
   @Autowired private IntegrationLocatorService integrationLocatorService;
 
   public List<TransporterHostDto> toDto(List<TransporterHost> list) throws Exception {
      if (list == null || list.isEmpty()) {
         return Collections.emptyList();
      }
      List<TransporterHostDto> dtoList = new ArrayList<TransporterHostDto>(list.size());
      for (TransporterHost th : list) {
         dtoList.add(toDto(th));
      }
      return dtoList;
   }
   
   public TransporterHostDto toDto(TransporterHost th) throws Exception {
      // The integration is looked up by the host's type in what the locator returns for this
      // interface, and the whole DTO comes from that integration.
      TransporterDtoHelperServiceIntegration integration = integrationLocatorService.getIntegrations(TransporterDtoHelperServiceIntegration.class).get(th.getType());
      return integration.toDto(th);
   }
   
   public List<TransporterHostShortDto> toShortDto(List<TransporterHost> list) {
      if (list == null || list.isEmpty()) {
         return Collections.emptyList();
      }
      // newList holds the same hosts in the same order as dtoList, so load results can be matched
      // back to DTOs by index.
      List<TransporterHost> newList = new ArrayList<TransporterHost>(list.size());
      List<TransporterHostShortDto> dtoList = new ArrayList<TransporterHostShortDto>(list.size());
      
      for (TransporterHost th : list) {
         newList.add(th);
         dtoList.add(toShortDto(th));
      }
      
      // A single stats call covers every host in the list instead of one request per host.
      TransporterListLoadResponse loadInfo = transporterService.getTransporterLoadStats(newList);
      List<TransporterDetailedLoad> detailedInfoList = loadInfo.getDetailedLoad();
      
      // Entry i is applied to DTO i, so the detailed list is expected to follow the input order
      // and have no more entries than there are hosts. A null entry gives that host a load of 0.
      for (int i=0; i<detailedInfoList.size(); i++) {
         TransporterDetailedLoad detailedInfo = detailedInfoList.get(i);
         Integer loadUnits = 0;
         if (detailedInfo != null) {
            loadUnits = detailedInfo.getLoadFor(TransporterHost.LOAD_TYPE.GENERIC_TASK);
         }
         dtoList.get(i).setCurrentLoad(loadUnits);
      }
      
      return dtoList;
   }
   
   public TransporterHostShortDto toShortDto(TransporterHost th) {
      TransporterHostShortDto dto = new TransporterHostShortDto()
      .setId(th.getId())
      .setHost(th.getHost())
      .setLoadFactor(th.getLoadFactor())
      .setCurrentLoad(null)
      .setState(DtoHelperService.convertTo(ApiConstants.STATE.class, th.getState()))
      .setStatus(DtoHelperService.convertTo(TransporterHostDto.STATUS.class, th.getStateInfo().getStatus()))
      .setProgress(th.getStateInfo().getProgress());
      return dto;
   }
}
