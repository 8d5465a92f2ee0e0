/*
 * Exposes two remoting calls for usage bundles and forwards each to ProductUsageService. Both
 * require the PERMISSION_SEND_USAGE_BUNDLE permission and are allowed on the master tenant. Any
 * failure from the service reaches the caller as ProductUsageManagementException, wrapping the
 * original cause.
 */
package com.company.product.services.productusage.facade;

import com.company.product.api.services.productusage.ProductUsageManagement;
import com.company.product.api.services.productusage.ProductUsageManagementException;
import com.company.product.api.services.productusage.dto.EncodedProductUsageBundleDto;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.productusage.ProductUsageService;
import com.company.product.services.productusage.call.CreateEncodedProductUsageBundleResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

@Service
@RemotingApiAction(ProductUsageManagement.class)
public class ProductUsageFacade implements ProductUsageManagement {
    @Autowired
    ProductUsageService productUsageService;

    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_SEND_USAGE_BUNDLE")
    public void markSendProductUsageBundleCompleted() throws ProductUsageManagementException {
        try {
            productUsageService.markSendProductUsageBundleCompleted();
        } catch (Exception e) {
            throw new ProductUsageManagementException(e);
        }
    }

    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_SEND_USAGE_BUNDLE")
    public EncodedProductUsageBundleDto createEncodedProductUsageBundle() throws ProductUsageManagementException {
        try {
            CreateEncodedProductUsageBundleResponse response = productUsageService.createEncodedProductUsageBundle();
            // A null response from the service is passed on as a null DTO, not as an empty one.
            if (response == null) {
                return null;
            }
            // Copies the two strings field by field, so callers receive the API DTO rather than
            // the internal response type.
            return new EncodedProductUsageBundleDto()
                    .setBundleFileContents(response.getBundleFileContents())
                    .setKey(response.getKey());
        } catch (Throwable t) {
            // This method catches Throwable while markSendProductUsageBundleCompleted catches only
            // Exception, so Errors are wrapped here but propagate unwrapped there.
            throw new ProductUsageManagementException(t);
        }
    }

}
