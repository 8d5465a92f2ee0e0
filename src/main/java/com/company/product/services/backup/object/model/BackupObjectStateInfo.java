/*
 * Stores a backup object's current operation state as its own JPA entity: a status, an integer
 * progress and an optional alert. The entity is named BoStateInfo, so JPQL queries must use that
 * name rather than the class name. The setters return the instance, so values can be chained.
 */
package com.company.product.services.backup.object.model;

import com.company.product.services.core.state.Alert;
import com.company.product.utils.CollectionUtils;

import java.util.List;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Entity(name = "BoStateInfo")
@Table(name = "BackupObjectStateInfo")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class BackupObjectStateInfo {

    public enum STATUS {
        NONE,
        VERIFY_BACKUP,
        STOPPING_VERIFY_BACKUP,
        REPAIRING;

        /**
         * Lists every status except NONE, in declaration order.
         */
        public static List<STATUS> getIntermediateStates() {
            return CollectionUtils.arl(VERIFY_BACKUP, STOPPING_VERIFY_BACKUP, REPAIRING);
        }
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * Status and progress are non-null columns with no default in the field, so both must be set
     * before this entity is persisted.
     */
    @Basic
    @Column(name = "Status", nullable = false)
    private STATUS status;

    @Basic
    @Column(name = "Progress", nullable = false)
    private Integer progress;

    /**
     * Cascade ALL with orphanRemoval means replacing the alert or setting it to null deletes the
     * previous alert row on flush. The alert is loaded only when first accessed.
     */
    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.LAZY, orphanRemoval = true)
    @JoinColumn(name = "AlertId", nullable = true)
    private Alert alert;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public STATUS getStatus() {
        return status;
    }

    public BackupObjectStateInfo setStatus(STATUS status) {
        this.status = status;
        return this;
    }

    public Integer getProgress() {
        return progress;
    }

    public BackupObjectStateInfo setProgress(Integer progress) {
        this.progress = progress;
        return this;
    }

    public Alert getAlert() {
        return alert;
    }

    public BackupObjectStateInfo setAlert(Alert alert) {
        this.alert = alert;
        return this;
    }


}
