/*
 * JPA entity holding one row of space and backup figures for a repository, kept in Hibernate's
 * second-level cache with read-write concurrency. Lombok generates chained getters and setters, so
 * each setter returns the entity and calls can be strung together. Every figure starts at zero, so
 * a new row already has a value for each non-null column before any report fills it in.
 */
package com.company.product.services.backup.repository.model;

import com.company.product.services.core.model.Identifiable;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * Space figures of a repository as its last query reported them, in bytes.
 */
@Entity
@Table(name = "BackupRepositoryStats")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class BackupRepositoryStats implements Identifiable {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * Defaults to zero rather than null, like every figure below, so a row saved without this
     * value set still meets the non-null column.
     */
    @Basic
    @Column(name = "Capacity", nullable = false)
    private Long capacity = 0L;

    @Basic
    @Column(name = "FreeSpace", nullable = false)
    private Long freeSpace = 0L;

    @Basic
    @Column(name = "Allocated", nullable = false)
    private Long allocated = 0L;

    @Basic
    @Column(name = "Consumed", nullable = false)
    private Long consumed = 0L;

    /**
     * Both ratios are doubles, and zero here is only the starting value.
     */
    @Basic
    @Column(name = "CompressionRatio", nullable = false)
    private Double compressionRatio = 0D;

    @Basic
    @Column(name = "DeduplicationRatio", nullable = false)
    private Double deduplicationRatio = 0D;

    @Basic
    @Column(name = "ObjectLockSupported", nullable = false)
    private Boolean objectLockSupported = false;

    @Basic
    @Column(name = "BackupCount", nullable = false)
    private Long backupCount = 0L;

    /**
     * Identifiable asks for a name, but these figures have none, so callers always get null.
     */
    @Override
    public String getName() {
        return null;
    }

    /**
     * True when less than the given number of bytes is free.
     */
    public boolean isFreeLowerAbs(Long bytes) {
        // Both null checks come before the comparison so that unboxing cannot throw. For example,
        // freeSpace 500 and bytes 1000 give true, equal values give false, and a null on either
        // side gives false.
        return freeSpace != null && bytes != null && freeSpace < bytes;
    }
}
