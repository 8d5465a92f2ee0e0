/*
 * Extends the shared ReplicaInfoDto with VMware placement, size and usage figures, set through
 * chained setters.
 */
package com.company.product.api.hypervisors.vmware.globalsearch.dto.replica;

import com.company.product.api.services.globalsearch.dto.replica.ReplicaInfoDto;

import java.util.Collection;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import org.joda.time.DateTime;

/**
 * A VMware replica: where it lies, its size (KB), its recovery points and the jobs that use it.
 */
@Getter
@Setter
@Accessors(chain = true)
public class ReplicaVmwareInfoDto extends ReplicaInfoDto {
    private String name;
    private String host;
    private Collection<String> datastores;
    private Collection<String> networks;
    private Long size;
    private Long allocatedSize;
    private Integer savePointCount;
    /**
     * A Joda DateTime that is null until set. savePointCount and jobCount are boxed, so null is
     * distinct from zero.
     */
    private DateTime lastCreatedSavePoint;
    private Integer jobCount;
    /**
     * Boxed, so an unset power state holds null rather than false.
     */
    private Boolean poweredOn;
}
