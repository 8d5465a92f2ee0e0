/*
 * Exposes the global search operations as remote API methods, each guarded by the view permission
 * and delegating to GlobalSearchService or the file system search service. Every method catches
 * any Throwable, including runtime errors, and rethrows it wrapped in
 * GlobalSearchManagementException, so callers see a single checked exception type. The search,
 * getDetail and getListDetail methods also require the global search license property, while list
 * and the two file system methods check only the permission. The list method also converts API
 * categories to internal ones, queries the service, and adds to each returned row a vid and, when
 * a hypervisor integration exists, an adjusted sub type.
 */
package com.company.product.services.globalsearch.facade;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.services.globalsearch.GlobalSearchManagement;
import com.company.product.api.services.globalsearch.GlobalSearchManagementException;
import com.company.product.api.services.globalsearch.dto.AbstractDetailResponse;
import com.company.product.api.services.globalsearch.dto.GlobalSearchItemDto;
import com.company.product.api.services.globalsearch.dto.GlobalSearchRequest;
import com.company.product.api.services.globalsearch.dto.GlobalSearchRequest2;
import com.company.product.api.services.globalsearch.dto.GlobalSearchResponse;
import com.company.product.api.services.globalsearch.dto.filesystem.FileIndexingSearchProgressResponse;
import com.company.product.api.services.globalsearch.dto.filesystem.FileIndexingSearchRequest;
import com.company.product.api.services.globalsearch.dto.filesystem.FileIndexingSearchResponse;
import com.company.product.constants.CommonConstants;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.globalsearch.GlobalSearchConstants;
import com.company.product.services.globalsearch.facade.filesystem.GlobalSearchFileSystemService;
import com.company.product.services.globalsearch.facade.integration.GlobalSearchHypervisorIntegration;
import com.company.product.services.globalsearch.mining.dto.call.GetGlobalDataItemRequest;
import com.company.product.services.globalsearch.mining.dto.call.GetGlobalDataItemResponse;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.licensing.instrumentation.Licensed;
import com.company.product.ui.api.filter.ListResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

@Service
@RemotingApiAction(GlobalSearchManagement.class)
public class GlobalSearchFacade implements GlobalSearchManagement {

    @Autowired
    private GlobalSearchService globalSearchService;
    @Autowired
    private GlobalSearchFileSystemService globalSearchFileSystemService;
    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    @RemotingApiMethod
    @Secured("PERMISSION_VIEW_GLOBAL_SEARCH")
    @Licensed(property = LicensingConstants.PROPERTY.DASH_CAN_USE_GLOBAL_SEARCH, value = true)
    public GlobalSearchResponse search(GlobalSearchRequest searchRequest) throws GlobalSearchManagementException {
        try {
            // The search itself runs in the service's read-only transaction; this layer only
            // translates the service exception.
            return globalSearchService.search(searchRequest);
        } catch (Throwable t) {
            throw new GlobalSearchManagementException(t);
        }
    }

    /**
     * T is inferred from the caller, and nothing here checks that the category's integration
     * returns that type, so a mismatch surfaces as a ClassCastException where the caller assigns
     * the result, outside this try block.
     */
    @SuppressWarnings("unchecked")
    @RemotingApiMethod
    @Secured("PERMISSION_VIEW_GLOBAL_SEARCH")
    @Licensed(property = LicensingConstants.PROPERTY.DASH_CAN_USE_GLOBAL_SEARCH, value = true)
    public <T extends AbstractDetailResponse> T getDetail(String vid, ApiConstants.GLOBAL_SEARCH_CATEGORY category, Integer clientTimeOffsetToUtc)
            throws GlobalSearchManagementException {
        try {
            return globalSearchService.getDetail(vid, category, clientTimeOffsetToUtc);
        } catch (Throwable t) {
            throw new GlobalSearchManagementException(t);
        }
    }

    @RemotingApiMethod
    @Secured("PERMISSION_VIEW_GLOBAL_SEARCH")
    @Licensed(property = LicensingConstants.PROPERTY.DASH_CAN_USE_GLOBAL_SEARCH, value = true)
    public <T extends AbstractDetailResponse> List<T> getListDetail(List<String> vids,
                                                                    ApiConstants.GLOBAL_SEARCH_CATEGORY category,
                                                                    Integer clientTimeOffsetToUtc)
            throws GlobalSearchManagementException {
        // Details are fetched one vid at a time in input order, so results line up with vids. A
        // failure on any vid discards the partial list and throws, and a null vids list ends in a
        // wrapped NullPointerException.
        List<T> list = new ArrayList<>();
        try {
            for (String vid : vids) {
                list.add(globalSearchService.getDetail(vid, category, clientTimeOffsetToUtc));
            }
            return list;
        } catch (Throwable t) {
            throw new GlobalSearchManagementException(t);
        }
    }

    @RemotingApiMethod
    @Secured("PERMISSION_VIEW_GLOBAL_SEARCH")
    public ListResponse<GlobalSearchItemDto> list(GlobalSearchRequest2 request) throws GlobalSearchManagementException {
        try {
            // With no categories requested, this returns an empty page with total 0 and never
            // touches the service or database.
            if (CollectionUtils.isEmpty(request.getFilterCategories())) {
                return new ListResponse<>(new ArrayList<>(), 0);
            }

            // Each API category is converted to the internal CATEGORY enum that the mining request
            // expects.
            List<GlobalSearchConstants.CATEGORY> categories = request.getFilterCategories().stream()
                    .map(item -> DtoHelperService.convertTo(GlobalSearchConstants.CATEGORY.class, item))
                    .collect(Collectors.toList());

            GetGlobalDataItemResponse list = globalSearchService.list(new GetGlobalDataItemRequest()
                    .setSearchText(request.getSearchText())
                    .setCategories(categories)
                    .setFilter(request.getFilter())
            );

            // Each mined row becomes a DTO. The hypervisor integration is looked up by the row's
            // hvType only if one is registered; otherwise it stays null and the sub type is left
            // as mined.
            List<GlobalSearchItemDto> collect = list.getList().stream().map(item -> {
                GlobalSearchItemDto globalItemDto = new GlobalSearchItemDto();
                GlobalSearchHypervisorIntegration integration = integrationLocatorService.getIntegrations(GlobalSearchHypervisorIntegration.class)
                        .exists(CommonConstants.HvType.getByValue(item.getHvType())) ?
                        integrationLocatorService.getIntegrations(GlobalSearchHypervisorIntegration.class).get(CommonConstants.HvType.valueOf(item.getHvType())) :
                        null;
                globalItemDto.setId(item.getId())
                        .setName(item.getName())
                        .setCategory(DtoHelperService.convertTo(ApiConstants.GLOBAL_SEARCH_CATEGORY.class, item.getCategory()))
                        .setHvType(item.getHvType())
                        .setType(item.getType())
                        .setSubType(item.getSubType());
                // The vid is built from the row type and its id parsed as a long, so a non-numeric
                // id throws NumberFormatException and fails the whole list call.
                globalItemDto.setVid(InventoryTypeService.toVid(item.getType(), Long.valueOf(item.getId())));
                if (integration != null) {
                    integration.updateSubTypeItem(globalItemDto);
                }
                return globalItemDto;
            }).collect(Collectors.toList());

            // The total comes from the service's separate count, not from the size of this page,
            // and is narrowed from long to int for the response.
            return new ListResponse<>(collect, (int) list.getTotal());
        } catch (Throwable t) {
            throw new GlobalSearchManagementException(t);
        }
    }

    @RemotingApiMethod
    @Secured("PERMISSION_VIEW_GLOBAL_SEARCH")
    public FileIndexingSearchResponse searchFileSystem(FileIndexingSearchRequest request) throws GlobalSearchManagementException {
        try {
            // Delegates directly; any exception from the file system service, checked or not, is
            // wrapped the same way as in the other methods.
            return globalSearchFileSystemService.searchFiles(request);
        } catch (Throwable t) {
            throw new GlobalSearchManagementException(t);
        }
    }

    @RemotingApiMethod
    @Secured("PERMISSION_VIEW_GLOBAL_SEARCH")
    public FileIndexingSearchProgressResponse getFileSystemSearchProgress() throws GlobalSearchManagementException {
        try {
            return globalSearchFileSystemService.getSearchProgress();
        } catch (Throwable t) {
            throw new GlobalSearchManagementException(t);
        }
    }

}
