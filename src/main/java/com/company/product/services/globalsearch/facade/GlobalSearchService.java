/*
 * Implements global search by routing each requested category to its registered
 * GlobalSearchCategoryIntegration, and serves paged listings from the data mining DAO. Both search
 * and list first turn user search text into a lowercase SQL LIKE pattern with convertToSQLWildcard
 * before querying. search and list run in read-only transactions, while getDetail looks up the
 * category integration and delegates to it.
 */
package com.company.product.services.globalsearch.facade;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.globalsearch.dto.AbstractDetailResponse;
import com.company.product.api.services.globalsearch.dto.GlobalSearchRequest;
import com.company.product.api.services.globalsearch.dto.GlobalSearchResponse;
import com.company.product.api.services.globalsearch.dto.GroupItemDto;
import com.company.product.api.services.globalsearch.dto.ItemDto;
import com.company.product.services.authentication.user.model.UserAuthenticationToken;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.globalsearch.GlobalSearchConstants;
import com.company.product.services.globalsearch.facade.integration.GlobalSearchCategoryIntegration;
import com.company.product.services.globalsearch.mining.GlobalDataMiningDao;
import com.company.product.services.globalsearch.mining.dto.GlobalDataItemDto;
import com.company.product.services.globalsearch.mining.dto.call.GetGlobalDataItemRequest;
import com.company.product.services.globalsearch.mining.dto.call.GetGlobalDataItemResponse;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.job.management.core.JobService;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class GlobalSearchService {

    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    @Autowired
    private GlobalDataMiningDao globalDataMiningDao;

    @Autowired
    private JobService jobService;

    @Transactional(readOnly = true)
    public GlobalSearchResponse search(GlobalSearchRequest request) throws GlobalSearchServiceException {
        try {
            // Sized to the number of requested categories. Groups are added in request order, and
            // a category may be left out.
            List<GroupItemDto> groupItems = new ArrayList<>(request.getFilterCategories().size());
            final Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
            // The cast assumes the authenticated principal is a UserAuthenticationToken; any other
            // token type throws ClassCastException, which is wrapped below. A null authentication
            // makes hasPermission throw NullPointerException.
            UserAuthenticationToken auth = (UserAuthenticationToken) authentication;
            boolean hasJobAccess = auth.hasPermission("PERMISSION_ACCESS_JOB");
            for (ApiConstants.GLOBAL_SEARCH_CATEGORY filterCategory: request.getFilterCategories()) {
                try {
                    // Job groups are skipped when the user lacks job access, so they are left out
                    // of the response instead of failing the search.
                    if (ApiConstants.GLOBAL_SEARCH_CATEGORY.JOB_GROUP.equals(filterCategory) && !hasJobAccess) continue;
                    // An AccessDeniedException from one category drops only that category, while
                    // any other exception aborts the whole search.
                    List<ItemDto> items = integrationLocatorService.getIntegrations(GlobalSearchCategoryIntegration.class)
                            .get(DtoHelperService.convertTo(GlobalSearchConstants.CATEGORY.class, filterCategory))
                            .search(convertToSQLWildcard(request.getSearchRegExp()), request.getLimit());
                    groupItems.add(new GroupItemDto(filterCategory, filterCategory.name(), items));
                } catch (AccessDeniedException e) {
                    //ignore
                }
            }
            return new GlobalSearchResponse().setSearchRegExp(request.getSearchRegExp()).setGroupItems(groupItems);
        } catch (Throwable t) {
            throw new GlobalSearchServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    public GetGlobalDataItemResponse list(GetGlobalDataItemRequest request) {
        // replace wildcards to SQL style
        request.setSearchText(convertToSQLWildcard(request.getSearchText()));
        // Overwrites the caller's request in place. After the search text is converted, the job
        // types are limited to those the current user may view, so both DAO queries below see the
        // same filters.
        request.setJobTypes(jobService.collectCanViewJobTypes());

        // Counting runs first and its total is passed to getItems for the page query. The response
        // total is this count, not the number of items returned.
        long total = globalDataMiningDao.countItems(request);
        List<GlobalDataItemDto> items = globalDataMiningDao.getItems(request, total);
        return new GetGlobalDataItemResponse().setTotal(total).setList(items);
    }

    /**
     * The category is converted and resolved on each call, and any failure, including a failed
     * integration lookup, is wrapped in GlobalSearchServiceException.
     */
    public <T extends AbstractDetailResponse> T getDetail(String vid,
                                                          ApiConstants.GLOBAL_SEARCH_CATEGORY category,
                                                          Integer clientTimeOffsetToUtc)
            throws GlobalSearchServiceException {
        try {
            return integrationLocatorService.getIntegrations(GlobalSearchCategoryIntegration.class)
                    .get(DtoHelperService.convertTo(GlobalSearchConstants.CATEGORY.class, category))
                    .getDetail(vid, clientTimeOffsetToUtc);
        } catch (Throwable t) {
            throw new GlobalSearchServiceException(t);
        }
    }

    /**
     * @param searchRegExp string
     * @return The search text converted to a lowercase SQL LIKE pattern
     * 1.Prefix = *
     * 2.Suffix = *
     * 3.Escape _ to \_
     * 4.Escape % to \%
     * 5.Change to small case
     * 6.Replace * to %
     * 7.Replace ? to _
     */
    private String convertToSQLWildcard(String searchRegExp) {

        // Null and empty input are returned as is, so an empty search text stays empty instead of
        // becoming a match-all pattern.
        if (searchRegExp == null || searchRegExp.isEmpty()) {
            return searchRegExp;
        }

        // add prefix wildcard if any not present
        if ((!searchRegExp.startsWith("*") && !searchRegExp.startsWith("?"))) {
            // A leading or trailing ? already counts as a wildcard. For example, Foo? gains only a
            // prefix and ends as %foo_, while ab_c becomes %ab\_c%.
            searchRegExp = "*" + searchRegExp;
        }

        // add suffix wildcard if any not present
        if ((!searchRegExp.endsWith("*") && !searchRegExp.endsWith("?"))) {
            searchRegExp += "*";
        }

        // escape '_' wildcard, must be done before replacing "?" wildcard
        searchRegExp = searchRegExp.replaceAll("_", "\\\\_");

        // escape '%' wildcard, must be done before replacing "*" wildcard
        searchRegExp = searchRegExp.replaceAll("%", "\\\\%");

        // change wildcards "*" to "%" & "?" to "_", and change to lowercase for case in-sensitive
        searchRegExp = searchRegExp.toLowerCase().replaceAll("\\*", "%").replaceAll("\\?", "_");

        return searchRegExp;
    }

}
