/*
 * Emulates the AWS management service: savepoint destruction answers with an empty response, and
 * volatile-object removal only writes a log line built from the request's endpoint, parent and
 * object identifiers.
 */
package com.company.product.emulation.plugin.aws.management;

import com.company.product.api.plugin.factory.services.LogService;
import com.company.product.api.plugin.features.volatiles.call.RemoveVolatileObjectRequest;
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.api.plugin.plugins.aws.job.common.AwsAccountInfo;
import com.company.product.api.plugin.plugins.aws.management.AwsManagementService;
import com.company.product.api.plugin.plugins.aws.management.call.DestroySavepointsRequest;
import com.company.product.api.plugin.plugins.aws.management.call.DestroySavepointsResponse;

public class AwsManagementServiceImpl implements AwsManagementService {
    private LogService ls;

    public AwsManagementServiceImpl(LogService ls) {
        this.ls = ls;
    }

    /**
     * Ignores the request and returns a freshly built response with no fields set by this code.
     */
    public DestroySavepointsResponse destroySavepoints(DestroySavepointsRequest r) {
        return new DestroySavepointsResponse();
    }

    @Override
    public void remove(RemoveVolatileObjectRequest r) throws GenericException {
        // The cast assumes the endpoint info is an AwsAccountInfo; any other type throws
        // ClassCastException before anything is logged.
        AwsAccountInfo ainfo = (AwsAccountInfo) r.getEndpointInfo();
        String vmId = r.getParentIdentifier();
        String snapId = r.getObjectIdentifier();
        ls.getDefaultLogger().info("Emulator: deleting '" + snapId + "' VO snapshot for '" + vmId + "' VM on " + ainfo.getName());
    }
}
