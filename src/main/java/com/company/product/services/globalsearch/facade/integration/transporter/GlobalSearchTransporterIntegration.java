/*
 * Serves the transporter category of global search. Search goes to GlobalSearchTransporterService.
 * The detail view reads the stored transporter host's hostname, load factors and state, and adds
 * job count and current load from TransporterService. Both methods need
 * PERMISSION_VIEW_GLOBAL_SEARCH_TRANSPORTERS and rethrow any Throwable as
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
public class GlobalSearchTransporterIntegration implements GlobalSearchCategoryIntegration {

    @Autowired
    private GenericResolver gr;

    @Autowired
    private GlobalSearchTransporterService globalSearchTransporterService;

    @Autowired
    private TransporterService transporterService;

    @Override
    @Secured("PERMISSION_VIEW_GLOBAL_SEARCH_TRANSPORTERS")
    public List<ItemDto> search(final String searchText, final int limit) throws GlobalSearchServiceException {
        try {
            return globalSearchTransporterService.searchByName(searchText, limit);
        } catch (Throwable t) {
            throw new GlobalSearchServiceException(t);
        }
    }

    @Override
    @Secured("PERMISSION_VIEW_GLOBAL_SEARCH_TRANSPORTERS")
    public TransporterDetailResponse getDetail(final String vid, @N final Integer clientTimeOffsetToUtc) throws GlobalSearchServiceException {
        try {
            Pair<String, Long> pair = InventoryTypeService.fromVid(vid);
            TransporterHost th = gr.get(TransporterHost.class, pair.getTwo());
            // The live statistics call comes first, so if it throws, no partial detail is
            // returned.
            TransporterLoadResponse response = transporterService.getTransporterLoadStats(th);
            TransporterInfoDto transporterInfo = new TransporterInfoDto();
            // These fields come from the stored host and are filled whether or not the statistics
            // are valid. The state is mapped to ApiConstants.STATE.
            transporterInfo.setHostname(th.getHost())
                    .setMaxLoadFactor(th.getLoadFactor())
                    .setAdditionalLoadFactor(th.getAdditionalLoadFactor())
                    .setState(DtoHelperService.convertTo(ApiConstants.STATE.class, th.getState()));
            // When the response is not valid, jobs and current load are set to zero. The caller
            // cannot tell an invalid response from an idle host.
            if (response.isValid()) {
                transporterInfo
                        .setJobs(response.getJobCount())
                        .setCurrentTotalLoad(response.getCurrentLoad());
            } else {
                transporterInfo
                        .setJobs(0)
                        .setCurrentTotalLoad(0);
            }
            return new TransporterDetailResponse().setTransporterInfo(transporterInfo);
        } catch (Throwable t) {
            throw new GlobalSearchServiceException(t);
        }
    }

}
