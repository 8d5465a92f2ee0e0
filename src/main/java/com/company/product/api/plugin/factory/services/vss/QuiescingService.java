/*
 * Quiesces a source machine with the given credential: freeze before its snapshot, unFreeze
 * afterwards, with a JobStopListener attached to the service.
 */
package com.company.product.api.plugin.factory.services.vss;

import com.company.product.api.plugin.features.job.model.listeners.JobStopListener;
import com.company.product.api.plugin.misc.Credential;

/**
 * Freezes and thaws the applications of a source machine around its snapshot.
 */
public interface QuiescingService {

    void freeze(Credential credential) throws QuiescingServiceException;

    void unFreeze(Credential credential);

    void setJobStopListener(JobStopListener jobStopListener);
}
