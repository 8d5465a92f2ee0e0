/*
 * Stores a backup object's statistics as a JPA entity: the corrupted and notFound integer counters
 * plus a consumed size. The two counters start at 0, so a new instance satisfies their non-null
 * columns without an explicit set, while consumed stays null until set. Every setter, setId
 * included, returns the instance so values can be chained.
 */
package com.company.product.services.backup.object.model;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Entity
@Table(name = "BackupObjectStats")
@Access(AccessType.FIELD)
@Cache(usage = org.hibernate.annotations.CacheConcurrencyStrategy.READ_WRITE)
public class BackupObjectStats {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Corrupted", nullable = false)
    private Integer corrupted = 0;

    @Column(name = "NotFound", nullable = false)
    private Integer notFound = 0;

    /**
     * Nullable and without a default, so readers of getConsumed must handle null.
     */
    @Basic
    @Column(name = "Consumed")
    private Long consumed;

    public Long getId() {
        return id;
    }

    public Integer getCorrupted() {
        return corrupted;
    }

    public Integer getNotFound() {
        return notFound;
    }

    public Long getConsumed() {
        return consumed;
    }

    public BackupObjectStats setId(Long id) {
        this.id = id;
        return this;
    }

    public BackupObjectStats setCorrupted(Integer corrupted) {
        this.corrupted = corrupted;
        return this;
    }

    public BackupObjectStats setNotFound(Integer notFound) {
        this.notFound = notFound;
        return this;
    }

    public BackupObjectStats setConsumed(Long consumed) {
        this.consumed = consumed;
        return this;
    }
}
