/*
 * Stores one excluded inventory vid per row, under a generated identity key. The vid column is
 * required. Lombok supplies the getters and setters, and the setters chain because each returns
 * the entity.
 */
package com.company.product.hypervisors.vmware.monitoring.metric.core.model;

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
 * An inventory item the user left out of monitoring, though its container is monitored.
 */
@Entity(name = "VmwareMonitoringExcludedVid")
@Table(name = "vmware_MonitoringExcludedVid")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.NONE)
@Getter
@Setter
@Accessors(chain = true)
public class MonitoringExcludedVid implements Identifiable {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "ExcludedVid", nullable = false)
    private String excludedVid;

    /**
     * The vid itself is the Identifiable name, so two rows that exclude the same vid also share a
     * name. A row whose vid is not yet set has a null name.
     */
    @Override
    public String getName() {
        return excludedVid;
    }
}
