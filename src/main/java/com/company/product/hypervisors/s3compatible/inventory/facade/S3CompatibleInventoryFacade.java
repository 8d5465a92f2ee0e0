/*
 * Serves remote calls for S3-compatible inventory. Two read-only transactional lookups turn stored
 * accounts, or the buckets of one account, into name/id select-list items. connect turns a host
 * DTO into a ConnectRequest for S3CompatibleClientService and returns that response with the
 * endpoint filled in. All three methods need the same view permission and catch every Exception,
 * rethrowing it wrapped in S3CompatibleInventoryManagementException so callers see one checked
 * type. The three collaborators come in through the constructor and are the only state.
 */
package com.company.product.hypervisors.s3compatible.inventory.facade;

import com.company.product.api.hypervisors.s3compatible.inventory.S3CompatibleInventoryManagement;
import com.company.product.api.hypervisors.s3compatible.inventory.S3CompatibleInventoryManagementException;
import com.company.product.api.hypervisors.s3compatible.inventory.dto.ConnectS3CompatibleResponseDto;
import com.company.product.api.hypervisors.s3compatible.inventory.dto.S3CompatibleHostDto;
import com.company.product.api.hypervisors.s3compatible.inventory.dto.S3CompatibleSelectListItem;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.hypervisors.s3compatible.discovery.core.call.ConnectRequest;
import com.company.product.hypervisors.s3compatible.discovery.core.model.S3CompatibleBucket;
import com.company.product.hypervisors.s3compatible.discovery.core.model.S3CompatibleDiscoveryItem;
import com.company.product.hypervisors.s3compatible.discovery.core.model.S3CompatibleDiscoveryItemFilter;
import com.company.product.hypervisors.s3compatible.discovery.core.services.S3CompatibleBucketService;
import com.company.product.hypervisors.s3compatible.discovery.core.services.S3CompatibleClientService;
import com.company.product.services.core.dao.FilterUtils;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.ui.api.filter.DataFilter;
import com.company.product.ui.api.filter.ListRequest;

import java.util.ArrayList;
import java.util.List;

import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RemotingApiAction(S3CompatibleInventoryManagement.class)
public class S3CompatibleInventoryFacade implements S3CompatibleInventoryManagement {

    private final GenericResolver gr;
    private final S3CompatibleBucketService s3CompatibleBucketService;
    private final S3CompatibleClientService s3CompatibleClientService;

    @RemotingApiMethod
    @Secured("PERMISSION_VIEW_S3_COMPATIBLE_DI")
    @Transactional(readOnly = true)
    @Override
    public List<S3CompatibleSelectListItem> getS3CompatibleAccounts(ListRequest request)
            throws S3CompatibleInventoryManagementException {
        try {
            // A missing request, or a request without a filter, falls back to
            // DataFilter.createSortedBy on the NAME field, so calling with null still returns the
            // accounts ordered by name.
            DataFilter filter = request == null || request.getFilter() == null ?
                    DataFilter.createSortedBy(S3CompatibleDiscoveryItemFilter.NAME) : request.getFilter();
            // The DataFilter is translated into criteria against S3CompatibleDiscoveryItemFilter,
            // and the entity list is taken from the result that gr.getList returns.
            List<S3CompatibleDiscoveryItem> list = gr
                    .getList(S3CompatibleDiscoveryItem.class,
                            FilterUtils.convertCriteria(S3CompatibleDiscoveryItemFilter.class, filter)).getList();
            List<S3CompatibleSelectListItem> result = new ArrayList<>(list.size());
            for (S3CompatibleDiscoveryItem di : list) {
                // Each item pairs the display name with the id as text, e.g. id 42 becomes value
                // "42"; a null id throws here and reaches the caller wrapped.
                result.add(new S3CompatibleSelectListItem(di.getName(), di.getId().toString()));
            }
            return result;
        } catch (Exception e) {
            // Runtime exceptions such as NullPointerException are caught too, so nothing unchecked
            // escapes this method.
            throw new S3CompatibleInventoryManagementException(e);
        }
    }

    @RemotingApiMethod
    @Secured("PERMISSION_VIEW_S3_COMPATIBLE_DI")
    @Transactional(readOnly = true)
    @Override
    public List<S3CompatibleSelectListItem> getBucketsByAccount(Long accountId)
            throws S3CompatibleInventoryManagementException {
        try {
            // accountId is a discovery item id, the same number that getS3CompatibleAccounts hands
            // out as a string.
            S3CompatibleDiscoveryItem discoveryItem = gr.get(S3CompatibleDiscoveryItem.class, accountId);
            List<S3CompatibleBucket> list = s3CompatibleBucketService.getByDiscoveryItem(discoveryItem);
            List<S3CompatibleSelectListItem> result = new ArrayList<>(list.size());
            for (S3CompatibleBucket bucket : list) {
                result.add(new S3CompatibleSelectListItem(bucket.getName(), bucket.getId().toString()));
            }
            return result;
        } catch (Exception e) {
            throw new S3CompatibleInventoryManagementException(e);
        }
    }

    @RemotingApiMethod
    @Secured("PERMISSION_VIEW_S3_COMPATIBLE_DI")
    @Override
    public ConnectS3CompatibleResponseDto connect(S3CompatibleHostDto dto) throws S3CompatibleInventoryManagementException {
        try {
            // Only endpoint and name are carried over from the DTO; a null DTO fails here and is
            // wrapped like any other error.
            ConnectRequest request = new ConnectRequest()
                    .setEndpoint(dto.getEndpoint())
                    .setName(dto.getName());

            ConnectS3CompatibleResponseDto response = s3CompatibleClientService.connect(request);
            // The endpoint from the incoming DTO overwrites whatever the service put on the
            // response, so the caller gets back the endpoint it sent.
            response.setEndpoint(dto.getEndpoint());
            return response;
        } catch (Exception e) {
            throw new S3CompatibleInventoryManagementException(e);
        }
    }

    /**
     * Constructor injection fills the final fields without null checks, so a missing collaborator
     * only shows up when a method uses it.
     */
    public S3CompatibleInventoryFacade(GenericResolver gr,
                                       S3CompatibleBucketService s3CompatibleBucketService,
                                       S3CompatibleClientService s3CompatibleClientService) {
        this.gr = gr;
        this.s3CompatibleBucketService = s3CompatibleBucketService;
        this.s3CompatibleClientService = s3CompatibleClientService;
    }

}
