/*
 * Persists one step of a site recovery job and resolves, from its type, which of its details
 * records applies. Each kind of details has its own lazy one-to-one column, and getDetails picks
 * the one that matches the type. getObjects and getContainers go through getDetails and read the
 * lists only when those details implement HasSourceObjects or HasSourceContainers. getActivity
 * maps the type to an event activity. All of these read type, which must be set before they are
 * called, because a switch on a null enum throws NullPointerException; only getName copes with a
 * null type.
 */
package com.company.product.services.job.management.core.model;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;

import java.util.Collections;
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
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * One action of a site recovery job. Its type tells which of the details it carries; the actions run
 * in the order of their position.
 */
@Entity
@Table(name = "SiteRecoveryActions")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class SiteRecoveryAction implements Identifiable {

    /**
     * getDetails and getActivity switch over these constants. A new constant with no case there
     * gets null details and the SITE_RECOVERY activity.
     */
    public enum TYPE {
        VMWARE_FAILOVER, HYPERV_FAILOVER, AWS_FAILOVER, VMWARE_FAILBACK, HYPERV_FAILBACK, AWS_FAILBACK, VMWARE_START_VM, VMWARE_STOP_VM, HYPERV_START_VM, HYPERV_STOP_VM, AWS_START_INSTANCE, AWS_STOP_INSTANCE, WAIT, RUN_JOB, STOP_JOB, SEND_EMAIL, RUN_SCRIPT, ATTACH_REPOSITORY, DETACH_REPOSITORY, CHECK_CONDITION
    }

    public enum WAITING_BEHAVIOR {
        WAIT_FOR_COMPLETION, START_IMMEDIATELY
    }

    public enum ACTION_MODE {
        RUN_ALWAYS, TEST_ONLY, RUN_ONLY
    }

    public enum ERROR_HANDLING_MODE {
        STOP_JOB, CONTINUE
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * This is a read-only mapping of JobId, so setting this field does not change the stored link.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "JobId", nullable = true, insertable = false, updatable = false)
    private Job job;

    /**
     * A required string key kept next to the generated id. The check-condition details name their
     * target actions through uuid strings as well.
     */
    @Basic
    @Column(name = "Uuid", nullable = false)
    private String uuid;

    @Basic
    @Column(name = "Type", nullable = false)
    private TYPE type;

    @Basic
    @Column(name = "HvType", nullable = true)
    private CommonConstants.HvType hvType;

    @Basic
    @Column(name = "Position", nullable = false)
    private Integer position;

    @Basic
    @Column(name = "Enabled", nullable = false)
    private Boolean enabled;

    @Basic
    @Column(name = "WaitingBehavior", nullable = true)
    private WAITING_BEHAVIOR waitingBehavior;

    @Basic
    @Column(name = "ActionMode", nullable = true)
    private ACTION_MODE actionMode;

    @Basic
    @Column(name = "ErrorHandlingMode", nullable = true)
    private ERROR_HANDLING_MODE errorHandlingMode;

    /**
     * With cascade ALL, persisting, merging or deleting the action does the same to its options
     * row.
     */
    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.LAZY)
    @JoinColumn(name = "JobOptionsId", nullable = true)
    private JobOptions options;

    /**
     * Every details column is a lazy one-to-one with cascade ALL, so saving or deleting the action
     * saves or deletes whatever details it holds. Several can be set at once, but getDetails
     * returns only the one that matches type and ignores the rest.
     */
    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.LAZY)
    @JoinColumn(name = "SiteRecoveryFailoverActionDetailsId", nullable = true)
    private SiteRecoveryFailoverActionDetails siteRecoveryFailoverActionDetails;

    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.LAZY)
    @JoinColumn(name = "SiteRecoveryFailbackActionDetailsId", nullable = true)
    private SiteRecoveryFailbackActionDetails siteRecoveryFailbackActionDetails;

    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.LAZY)
    @JoinColumn(name = "SiteRecoveryStartStopVmActionDetailsId", nullable = true)
    private SiteRecoveryStartStopVmActionDetails siteRecoveryStartStopVmActionDetails;

    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.LAZY)
    @JoinColumn(name = "SiteRecoveryWaitActionDetailsId", nullable = true)
    private SiteRecoveryWaitActionDetails siteRecoveryWaitActionDetails;

    /**
     * Serves both RUN_JOB and STOP_JOB; the type, not the details, tells which one applies.
     */
    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.LAZY)
    @JoinColumn(name = "SiteRecoveryRunStopJobActionDetailsId", nullable = true)
    private SiteRecoveryRunStopJobActionDetails siteRecoveryRunStopJobActionDetails;

    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.LAZY)
    @JoinColumn(name = "SiteRecoverySendEmailActionDetailsId", nullable = true)
    private SiteRecoverySendEmailActionDetails siteRecoverySendEmailActionDetails;

    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.LAZY)
    @JoinColumn(name = "SiteRecoveryRunScriptActionDetailsId", nullable = true)
    private SiteRecoveryRunScriptActionDetails siteRecoveryRunScriptActionDetails;

    /**
     * Serves both ATTACH_REPOSITORY and DETACH_REPOSITORY.
     */
    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.LAZY)
    @JoinColumn(name = "SiteRecoveryAttachDetachRepoActionDetailsId", nullable = true)
    private SiteRecoveryAttachDetachRepoActionDetails siteRecoveryAttachDetachRepoActionDetails;

    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.LAZY)
    @JoinColumn(name = "SiteRecoveryCheckConditionActionDetailsId", nullable = true)
    private SiteRecoveryCheckConditionActionDetails siteRecoveryCheckConditionActionDetails;

    @Override
    public String getName() {
        // Unlike getDetails, this copes with a null type and returns null.
        return type == null ? null : type.name();
    }

    /**
     * The details that belong to the type of this action.
     */
    public Object getDetails() {
        // Throws NullPointerException when type is null. It returns the field as it is, so an
        // action whose matching details were never set yields null, for example WAIT without
        // siteRecoveryWaitActionDetails.
        switch (type) {
            case VMWARE_FAILOVER:
            case HYPERV_FAILOVER:
            case AWS_FAILOVER:
                return siteRecoveryFailoverActionDetails;
            case VMWARE_FAILBACK:
            case HYPERV_FAILBACK:
            case AWS_FAILBACK:
                return siteRecoveryFailbackActionDetails;
            case VMWARE_START_VM:
            case VMWARE_STOP_VM:
            case HYPERV_START_VM:
            case HYPERV_STOP_VM:
            case AWS_START_INSTANCE:
            case AWS_STOP_INSTANCE:
                return siteRecoveryStartStopVmActionDetails;
            case WAIT:
                return siteRecoveryWaitActionDetails;
            case RUN_JOB:
            case STOP_JOB:
                return siteRecoveryRunStopJobActionDetails;
            case SEND_EMAIL:
                return siteRecoverySendEmailActionDetails;
            case RUN_SCRIPT:
                return siteRecoveryRunScriptActionDetails;
            case ATTACH_REPOSITORY:
            case DETACH_REPOSITORY:
                return siteRecoveryAttachDetachRepoActionDetails;
            case CHECK_CONDITION:
                return siteRecoveryCheckConditionActionDetails;
            // Every TYPE constant has a case above, so this returns null only for a constant added
            // without one.
            default:
                return null;
        }
    }

    /**
     * The objects of the details, or an empty list when the details hold none.
     */
    public List<? extends SourceObject> getObjects() {
        Object details = getDetails();
        // Null details fail instanceof and give an immutable empty list. For a HYPERV_FAILBACK
        // action the details are SiteRecoveryFailbackActionDetails, which implement
        // HasSourceObjects, so their live objects list comes back.
        return details instanceof HasSourceObjects ? ((HasSourceObjects) details).getObjects() : Collections.emptyList();
    }

    /**
     * Follows the same pattern as getObjects, using HasSourceContainers. Failback details return
     * their containers list, and details without the interface give an empty list.
     */
    public List<? extends SourceContainer> getContainers() {
        Object details = getDetails();
        return details instanceof HasSourceContainers ? ((HasSourceContainers) details).getContainers() : Collections.emptyList();
    }

    /**
     * The activity that events of this action report: failover and failback actions report
     * their own, every other action the site recovery.
     */
    public EventConstants.ACTIVITY getActivity() {
        // Like getDetails, this throws NullPointerException on a null type. For example,
        // AWS_FAILBACK gives FAILBACK and WAIT gives SITE_RECOVERY.
        switch (type) {
            case VMWARE_FAILOVER:
            case HYPERV_FAILOVER:
            case AWS_FAILOVER:
                return EventConstants.ACTIVITY.FAILOVER;
            case VMWARE_FAILBACK:
            case HYPERV_FAILBACK:
            case AWS_FAILBACK:
                return EventConstants.ACTIVITY.FAILBACK;
            default:
                return EventConstants.ACTIVITY.SITE_RECOVERY;
        }
    }
}
