/*
 * Shared fields of a savepoint, set through chained setters. No field has a default, so every
 * field starts null.
 */
package com.company.product.api.plugin.features.repository.model;

import com.company.product.api.plugin.features.repository.RepositoryConstants;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;
import org.joda.time.DateTime;

/**
 * A savepoint of a backup object. Sizes are in bytes.
 */
@ToString
@Getter
@Setter
@Accessors(chain = true)
public abstract class AbstractPluginSavepoint {
    private String uuid;
    private String name;
    private DateTime created;
    private RepositoryConstants.SAVEPOINT_TYPE type;
    private Long consumedSize;
    private Long uncompressedSize;
    private Long blockSize;
    private String internalSavepointIdentifier;
    private String previousSavepointUuid;
    private String tapeBackupUuid;
    /**
     * A boxed Boolean, so it can be null as well as true or false.
     */
    private Boolean last;
    private DateTime retainUntilDate;
    /**
     * The metadata bytes are left out of toString, while the virtualDisks and virtualNics lists
     * are printed.
     */
    @ToString.Exclude
    private byte[] sourceItemMetadata;
    private List<PboDisk> virtualDisks;
    private List<PboNic> virtualNics;
    /** Counts of the items the savepoint holds, as JSON. */
    private String statistics;
}
