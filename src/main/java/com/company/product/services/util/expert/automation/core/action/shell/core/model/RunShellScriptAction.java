/*
 * JPA entity for one shell-script step of an automation workflow. Lombok generates getters and
 * chained setters, so the service and facade can fill it fluently. The service finds rows by
 * WORKFLOW_FIELD and tells new rows from stored ones by a null id.
 */
package com.company.product.services.util.expert.automation.core.action.shell.core.model;

import com.company.product.services.util.expert.automation.core.model.AutomationWorkflow;
import com.company.product.services.util.expert.automation.core.model.AutomationWorkflowAction;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

@Entity
@Table(
    name = "ExpertAutomationRunShellScriptAction"
)
@Access(AccessType.FIELD)
@Cache(
    usage = CacheConcurrencyStrategy.READ_WRITE
)
@ToString
@Accessors(chain = true)
public class RunShellScriptAction implements AutomationWorkflowAction {

    /**
     * Attribute name the service queries by; it must match the workflow field name below.
     */
    public static final String WORKFLOW_FIELD = "workflow";


    /**
     * The database assigns the id, so it stays null until the first save.
     */
    @Id
    @GeneratedValue(
        strategy = GenerationType.IDENTITY
    )
    @Column(
        name = "Id"
    )
    @Getter
    @Setter
    private Long id;

    /**
     * The workflow is loaded only when accessed.
     */
    @ManyToOne(
        fetch = FetchType.LAZY
    )
    @JoinColumn(
        name = "AutomationWorkflowId"
    )
    @Getter
    @Setter
    private AutomationWorkflow workflow;

    /**
     * Not nullable, so the save fails if no index was supplied.
     */
    @Basic
    @Column(
        name = "Index",
        nullable = false
    )
    @Getter
    @Setter
    private Integer index;

    /**
     * Stored as the constant's name, so reordering constants keeps existing rows valid but
     * renaming one does not.
     */
    @Enumerated(
        EnumType.STRING
    )
    @Column(
        name = "ScriptInterpreter",
        nullable = false
    )
    @Getter
    @Setter
    private SCRIPT_INTERPRETER scriptInterpreter;

    @Basic
    @Column(
        name = "Path",
        nullable = false,
        columnDefinition = "TEXT"
    )
    @Getter
    @Setter
    private String path;

    /**
     * The only nullable text column; when the script runs, null means no arguments.
     */
    @Basic
    @Column(
        name = "Arguments",
        nullable = true,
        columnDefinition = "TEXT"
    )
    @Getter
    @Setter
    private String arguments;

    /**
     * Stored as a millisecond long through a custom Hibernate type, as is updated.
     */
    @Column(
        name = "Added"
    )
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    @Getter
    @Setter
    private DateTime added;

    @Column(
        name = "Updated"
    )
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    @Getter
    @Setter
    private DateTime updated;


    /**
     * Uses the id as text, which is "null" for an action not yet saved.
     */
    @Override
    public String getName () {
        return String.valueOf(getId());
    }


    /**
     * The service maps each constant to an executable, and NONE runs the path directly. The facade
     * converts between this enum and the DTO's enum.
     */
    public enum SCRIPT_INTERPRETER {
        NONE,
        BASH,
        SH,
        CMD,
        POWERSHELL,
        ;
    }
}
