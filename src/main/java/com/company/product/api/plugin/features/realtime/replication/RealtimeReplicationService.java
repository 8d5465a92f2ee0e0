/*
 * Declares the client calls for real-time replication: a generic sendRequest over the abstract
 * JSON request and response types, typed calls for journal extents, size, recovery points and
 * reference points, and two disk operations whose requests do not extend AbstractJsonRequest.
 * Every call reports failure through GenericException, so callers must handle it even for the
 * typed calls. HostDetector is a single-method callback, so a lambda can supply it.
 */
package com.company.product.api.plugin.features.realtime.replication;

import com.company.product.api.plugin.features.realtime.replication.call.AbstractJsonRequest;
import com.company.product.api.plugin.features.realtime.replication.call.AbstractJsonResponse;
import com.company.product.api.plugin.features.realtime.replication.call.AttachJournalDisksRequest;
import com.company.product.api.plugin.features.realtime.replication.call.DetachJournalDisksRequest;
import com.company.product.api.plugin.features.realtime.replication.call.GetJournalExtentsRequest;
import com.company.product.api.plugin.features.realtime.replication.call.GetJournalExtentsResponse;
import com.company.product.api.plugin.features.realtime.replication.call.GetJournalRecoveryPointResponse;
import com.company.product.api.plugin.features.realtime.replication.call.GetJournalRecoveryPointsRequest;
import com.company.product.api.plugin.features.realtime.replication.call.GetJournalSizeRequest;
import com.company.product.api.plugin.features.realtime.replication.call.GetJournalSizeResponse;
import com.company.product.api.plugin.features.realtime.replication.call.SaveReferencePointRequest;
import com.company.product.api.plugin.features.realtime.replication.call.SaveReferencePointResponse;
import com.company.product.api.plugin.misc.GenericException;

import java.util.List;

/**
 * Talks to the I/O filter daemon of an ESXi host, or to the journal service, for real-time
 * replication.
 */
public interface RealtimeReplicationService {

    /**
     * Sends a request and returns the response of the matching type.
     */
    AbstractJsonResponse sendRequest(AbstractJsonRequest request) throws GenericException;

    /**
     * Takes the connection fields and morId in GetJournalExtentsRequest and returns a response
     * whose extent list may be null when nothing was set.
     */
    GetJournalExtentsResponse getJournalExtents(GetJournalExtentsRequest request) throws GenericException;

    /**
     * The size comes back nested in GetJournalSizeResponse, whose inner JournalSize holds the
     * value in bytes.
     */
    GetJournalSizeResponse getJournalSize(GetJournalSizeRequest request) throws GenericException;

    /**
     * The method name is singular, but the request carries a time window and paging values, and
     * the response carries a list of points with a total count.
     */
    GetJournalRecoveryPointResponse getJournalRecoveryPoint(GetJournalRecoveryPointsRequest request) throws GenericException;

    SaveReferencePointResponse saveReferencePointToJournalExtent(SaveReferencePointRequest request) throws GenericException;

    /**
     * Detaches the journal disks from the VM and returns their paths.
     */
    List<String> detachJournalDisks(DetachJournalDisksRequest request) throws GenericException;

    /**
     * Accepts a list of disk paths in AttachJournalDisksRequest, the same shape of list that
     * detachJournalDisks returns, and returns nothing.
     */
    void attachJournalDisks(AttachJournalDisksRequest request) throws GenericException;

    /**
     * Finds the host again when the one the service was created for no longer answers; returns
     * null when it cannot.
     */
    @FunctionalInterface
    interface HostDetector {

        /**
         * Takes no input, so an implementing lambda must capture whatever it needs in order to
         * search.
         */
        String detectHost();
    }
}
