/*
 * Exposes transporter hosts to global search as one category. search hands the text and limit to
 * GlobalSearchVmAgentService. getDetail resolves one host from its vid and joins its stored
 * settings with live load statistics into a TransporterDetailResponse. Both methods require
 * PERMISSION_VIEW_GLOBAL_SEARCH_TRANSPORTERS and rethrow any failure as
 * GlobalSearchServiceException.
 */
package com.company.product.services.globalsearch.facade.integration.transporter;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.globalsearch.dto.ItemDto;
import com.company.product.api.services.globalsearch.dto.transporter.TransporterDetailResponse;
import com.company.product.api.services.globalsearch.dto.transporter.TransporterInfoDto;
import com.company.product.dto.Pair;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.globalsearch.facade.GlobalSearchServiceException;
import com.company.product.services.globalsearch.facade.integration.GlobalSearchCategoryIntegration;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.TransporterLoadResponse;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

@Service
public class GlobalSearchVmAgentIntegration implements GlobalSearchCategoryIntegration {
    
    @Autowired
    private GenericResolver gr;
    
    @Autowired
    private GlobalSearchVmAgentService globalSearchVmAgentService;

    @Autowired
    private TransporterService transporterService;
    
    
    @Override
    @Secured("PERMISSION_VIEW_GLOBAL_SEARCH_TRANSPORTERS")
    public List<ItemDto> search(String searchText, int limit)
            throws GlobalSearchServiceException {
        // Catching Throwable means a GlobalSearchServiceException already thrown by the service is
        // wrapped a second time and becomes the cause of the new one.
        try {
            List<ItemDto> result = globalSearchVmAgentService.searchByName(searchText, limit);
            return result;
        } catch (Throwable t) {
            throw new GlobalSearchServiceException(t);
        }
    }
    
    @Override
    @Secured("PERMISSION_VIEW_GLOBAL_SEARCH_TRANSPORTERS")
    public TransporterDetailResponse getDetail(String vid, @N Integer clientTimeOffsetToUtc) throws GlobalSearchServiceException {
        try {
            // fromVid splits the vid into a pair, and only its Long second half is used. That
            // value is the key passed to gr.get together with TransporterHost.class.
            Pair<String, Long> p = InventoryTypeService.fromVid(vid);
            TransporterHost th = gr.get(TransporterHost.class, p.getTwo());

            // The stats call takes the resolved host entity rather than the id, so it can only run
            // after the lookup above.
            TransporterLoadResponse response = transporterService.getTransporterLoadStats(th);
            TransporterInfoDto transporterInfo = new TransporterInfoDto();
            // Hostname, both load factors and state come from the stored host whether or not the
            // stats call succeeded. The state is mapped onto ApiConstants.STATE by
            // DtoHelperService.
            transporterInfo.setHostname(th.getHost()).
                           setMaxLoadFactor(th.getLoadFactor()).
                           setAdditionalLoadFactor(th.getAdditionalLoadFactor()).
                           setState(DtoHelperService.convertTo(ApiConstants.STATE.class, th.getState()));
            // When the stats response is not valid, jobs and current total load are set to 0
            // rather than left unset, so the DTO always carries numbers for both.
            if(response.isValid()) {
                transporterInfo.setJobs(response.getJobCount()).
                                setCurrentTotalLoad(response.getCurrentLoad());
            } else {
                transporterInfo.setJobs(0).
                                setCurrentTotalLoad(0);
            }
            
            return new TransporterDetailResponse().setTransporterInfo(transporterInfo);
        } catch(Throwable t) {
            throw new GlobalSearchServiceException(t);
        }
    }
    
}
