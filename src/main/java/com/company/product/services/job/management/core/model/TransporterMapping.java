/*
 * A JPA entity for the JobLuToTransporterMapping table. Each row ties one source identifier
 * (sourceVid) to an optional transporter host, an optional replacement host and a required
 * replacement mode, and tags the row as SOURCE or TARGET. Fields are read directly through field
 * access, and rows sit in a read-write second-level cache. Each setter returns this, so a mapping
 * can be built in one chained expression before it is persisted.
 */
package com.company.product.services.job.management.core.model;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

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

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Entity
@Table(name = "JobLuToTransporterMapping")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class TransporterMapping implements Identifiable {

    public enum KIND {
        SOURCE,
        TARGET
    }

    /**
     * Filled by the database identity column on insert, so it stays null on a mapping that has not
     * been persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Kind", nullable = false)
    private KIND kind;

    @Basic
    @Column(name = "SourceVid", nullable = false)
    private String sourceVid;

    /**
     * The nullable join lets a mapping exist with no host, and eager fetching loads the host row
     * together with the mapping.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "RemoteNodeId", nullable = true)
    private TransporterHost transporterHost;

    @Basic
    @Column(name = "ReplacementTransporterMode", nullable = false)
    private CommonConstants.REPLACEMENT_TRANSPORTER_MODE replacementTransporterMode;

    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "ReplacementRemoteNodeId", nullable = true)
    private TransporterHost replacementTransporterHost;

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public String getName() {
        // The id doubles as the display name, so an unsaved mapping reports the name "null".
        return String.valueOf(id);
    }

    public TransporterMapping setId(Long id) {
        this.id = id;
        return this;
    }

    public String getSourceVid() {
        return sourceVid;
    }

    public TransporterMapping setSourceVid(String sourceVid) {
        this.sourceVid = sourceVid;
        return this;
    }

    public TransporterHost getTransporterHost() {
        return transporterHost;
    }

    /**
     * Only the primary host is checked; a mapping with just a replacement host still returns
     * false.
     */
    public boolean hasTransporter() {
        return transporterHost != null;
    }

    public TransporterMapping setTransporterHost(TransporterHost transporterHost) {
        this.transporterHost = transporterHost;
        return this;
    }

    public KIND getKind() {
        return kind;
    }

    public TransporterMapping setKind(KIND kind) {
        this.kind = kind;
        return this;
    }

    public TransporterHost getReplacementTransporterHost() {
        return replacementTransporterHost;
    }

    public TransporterMapping setReplacementTransporterHost(TransporterHost replacementTransporterHost) {
        this.replacementTransporterHost = replacementTransporterHost;
        return this;
    }

    public CommonConstants.REPLACEMENT_TRANSPORTER_MODE getReplacementTransporterMode() {
        return replacementTransporterMode;
    }

    public TransporterMapping setReplacementTransporterMode(CommonConstants.REPLACEMENT_TRANSPORTER_MODE replacementTransporterMode) {
        this.replacementTransporterMode = replacementTransporterMode;
        return this;
    }

    /**
     * Calling equals on the constant keeps a null kind from throwing; when kind is null, both this
     * and isTargetKind return false.
     */
    public boolean isSourceKind() {
        return KIND.SOURCE.equals(kind);
    }

    public boolean isTargetKind() {
        return KIND.TARGET.equals(kind);
    }

    @Override
    public String toString() {
        // Host objects are appended through their own toString, so their output depends on
        // TransporterHost.
        return new StringBuilder()
                .append("TransporterMapping{").append("id=").append(id).append(", kind=").append(kind)
                .append(", sourceVid='").append(sourceVid).append('\'').append(", transporterHost=").append(transporterHost)
                .append(", replacementTransporterMode=").append(replacementTransporterMode)
                .append(", replacementTransporterHost=").append(replacementTransporterHost).append('}').toString();
    }
}
