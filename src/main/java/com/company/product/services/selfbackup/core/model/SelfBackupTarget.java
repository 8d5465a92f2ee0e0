/*
 * Maps one self-backup target row, which links a backup repository to the self-backup and carries
 * a flag for what happens to its backups when the target is removed.
 */
package com.company.product.services.selfbackup.core.model;

import com.company.product.services.backup.repository.model.BackupRepository;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A backup repository the self-backup writes to. When destroyBackupsOnRemove is set, the
 * self-backups on it are destroyed once it stops being a target.
 */
@Entity
@Table(name = "SelfBackupTargets")
@Access(AccessType.FIELD)
@Getter
@Setter
@Accessors(chain = true)
public class SelfBackupTarget {

    /**
     * Assigned by the database identity column on insert.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * Fetched eagerly, so the repository is loaded together with the target; every target must
     * name one.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "BackupRepositoryId", nullable = false)
    private BackupRepository repository;

    /**
     * A primitive, so it is false when never set and is never null.
     */
    @Basic
    @Column(name = "DestroyBackupsOnRemove", nullable = false)
    private boolean destroyBackupsOnRemove;

}
