/*
 * Each kind of report has its own request class, so the three can carry different fields. A
 * creation can also carry links, a role hint and transporter data, while a removal or obsolete
 * report names only the parent and the object by type and identifier.
 */
package com.company.product.api.plugin.features.job.model.listeners.volatiles;

import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportCreationRequest;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportObsoleteRequest;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportRemovalRequest;

/**
 * Told about the temporary objects (snapshots, mounted disks, pending transporter requests) a
 * job creates, so the host can remove what the job leaves behind.
 */
public interface JobVolatileObjectListener {

    void reportCreation(ReportCreationRequest request);

    void reportRemoval(ReportRemovalRequest request);

    void reportObsolete(ReportObsoleteRequest request);
}
