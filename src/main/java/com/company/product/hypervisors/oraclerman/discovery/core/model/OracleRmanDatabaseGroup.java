/*
 * Maps the inventory group that databases can be placed under: a root node with a fixed id and a
 * name, always accessible and always in the NORMAL condition.
 */
package com.company.product.hypervisors.oraclerman.discovery.core.model;

import com.company.product.hypervisors.oraclerman.constants.OracleRmanConstants;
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
 * The inventory folder the Oracle databases are listed under (a single one, id 1).
 */
@Entity(name = "OracleRmanDatabaseGroup")
@Table(name = OracleRmanConstants.TABLE_DATABASE_GROUP)
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class OracleRmanDatabaseGroup implements Identifiable, Hierarchical {

    /**
     * Not generated, unlike the other RMAN entities, so the id has to be set before the row is
     * saved.
     */
    @Id
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Name")
    private String name;

    @Override
    public Hierarchical getParent() {
        // Top of the tree: OracleRmanDatabase.getParent returns the group first, and the chain
        // ends here.
        return null;
    }

    @Override
    public boolean isAccessible() {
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
