/*
 * Stores a fixed inventory folder that physical machines hang under, and answers the hierarchy
 * interface as a root that is always accessible and always normal.
 */
package com.company.product.hypervisors.physical.discovery.core.model;

import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * The inventory folder physical machines of one platform are listed under: id 1 holds the Linux machines, id 2 the
 * Windows ones.
 */
@Entity(name = "PhysicalMachineGroup")
@Table(name = "physical_MachineGroups")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class PhysicalMachineGroup implements Identifiable, Hierarchical {

    /**
     * Assigned rather than generated, so the rows keep the fixed ids the folders are known by.
     */
    @Id
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Name")
    private String name;

    @Override
    public Hierarchical getParent() {
        // Null marks a group as a root of the inventory tree.
        return null;
    }

    @Override
    public boolean isAccessible() {
        // A group is never inaccessible, whatever the state of its machines.
        return true;
    }

    @Override
    public CONDITION getCondition() {
        return CONDITION.NORMAL;
    }

    @Override
    public void setCondition(CONDITION condition) {
        // A group is always normal.
    }
}
