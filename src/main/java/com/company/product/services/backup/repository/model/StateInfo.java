/*
 * JPA entity, stored under the entity name BrStateInfo, that keeps one repository's health state,
 * its running operation and progress, any pending create, import or change, and whether and why it
 * is detached. The nested enums name the values of those columns, and STATUS also maps a running
 * maintenance task to its stopping status. createAfterInitialCreationState gives every non-null
 * column a value. Lombok supplies chained accessors, and the optional alert row is saved and
 * deleted together with this one.
 */
package com.company.product.services.backup.repository.model;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.state.Alert;
import com.company.product.services.core.state.Stateful;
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

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * State of a backup repository: health, the operation in progress, pending edits and whether it is
 * attached (and why not).
 */
@Entity(name = "BrStateInfo")
@Table(name = "BackupRepositoriesStateInfo")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class StateInfo implements Identifiable {

	/**
	 * Names which edit of the repository still waits to be applied. Every value except NONE counts
	 * as a change.
	 */
	public static enum CHANGE_STATUS {
		NONE,
		CREATE_PENDING,
		IMPORT_PENDING,
		CHANGE_PENDING;

		public boolean hasChanges() {
			return NONE != this;
		}

		public boolean createIsPending() {
			return CREATE_PENDING == this;
		}

		public boolean importIsPending() {
			return IMPORT_PENDING == this;
		}

		public boolean changeIsPending() {
			return CHANGE_PENDING == this;
		}
	}

	public static enum STATUS {
		NONE,
		UPDATING,
		REPAIRING,
		SELF_HEALING,
		STOPPING_SELF_HEALING,
		SPACE_RECLAIM,
		STOPPING_SPACE_RECLAIM,
		VERIFY_BACKUPS,
		STOPPING_VERIFY_BACKUPS;

		/**
		 * Every status except NONE, meaning an operation is in progress.
		 */
		public static List<STATUS> getIntermediateStates() {
			// The statuses are listed by hand, so a status added to the enum does not count as
			// intermediate until it is listed here too.
			return CollectionUtils.arl(UPDATING, REPAIRING, SELF_HEALING, STOPPING_SELF_HEALING, SPACE_RECLAIM,
					STOPPING_SPACE_RECLAIM, VERIFY_BACKUPS, STOPPING_VERIFY_BACKUPS);
		}

		/**
		 * A status of a running maintenance task or of its stopping.
		 */
		public boolean isMaintenance() {
			// The check is written as exclusions, so any status added later counts as maintenance
			// unless it is excluded here as well. For example, SPACE_RECLAIM and
			// STOPPING_SPACE_RECLAIM give true, and UPDATING gives false.
			return this != NONE && this != UPDATING && this != REPAIRING;
		}

		/**
		 * The stopping status of a running maintenance task; any other status stays as it is.
		 */
		public STATUS toStopping() {
			// A stopping status maps to itself, so repeated calls give the same result. For
			// example, SELF_HEALING becomes STOPPING_SELF_HEALING, and a second call leaves it
			// there.
			switch (this) {
				case SELF_HEALING:
					return STOPPING_SELF_HEALING;
				case SPACE_RECLAIM:
					return STOPPING_SPACE_RECLAIM;
				case VERIFY_BACKUPS:
					return STOPPING_VERIFY_BACKUPS;
				default:
					return this;
			}
		}
	}

	/**
	 * AUTO is the reason given to a repository that was just created or imported.
	 */
	public static enum DETACH_REASON {
		USER,
		AUTO,
		SCHEDULED,
		TENANT_DISABLE,
		SELF_HEAL,
		SPACE_RECLAIM,
		VERIFICATION,
		EXPORT_SYSTEM,
		POWER_OFF_TRANSPORTER
	}

	/**
	 * State of a repository that was just created or imported and is not attached yet.
	 */
	public static StateInfo createAfterInitialCreationState(boolean isImport) {
		// Every non-null column gets a value here, and the id is left to the database. The
		// repository starts detached with reason AUTO rather than USER, so isDetachedByUser is
		// false for it.
		return new StateInfo()
				.setChangeStatus(isImport ? CHANGE_STATUS.IMPORT_PENDING : CHANGE_STATUS.CREATE_PENDING)
				.setStatus(STATUS.NONE)
				.setState(Stateful.STATE.OK)
				.setProgress(0)
				.setAttached(false)
				.setDetachReason(DETACH_REASON.AUTO)
				.setConsistent(true)
				.setLicensed(true)
				.setMaintenanceInterrupted(false)
				.setInterruptSpaceReclaim(false)
				.setSpaceReclaimInterrupted(false);
	}

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "Id")
	private Long id;

	@Basic
	@Column(name = "Status", nullable = false)
	private STATUS status;

	@Basic
	@Column(name = "State", nullable = false)
	private Stateful.STATE state;

	@Basic
	@Column(name = "ChangeStatus", nullable = false)
	private CHANGE_STATUS changeStatus;

	@Basic
	@Column(name = "Progress", nullable = false)
	private Integer progress;

	/**
	 * Cascade ALL with orphanRemoval means saving or deleting this row does the same to its alert.
	 * Setting the field to null deletes the old alert row. The alert loads lazily, so reading it
	 * outside an open session can raise Hibernate's lazy-initialization error.
	 */
	@OneToOne(cascade = CascadeType.ALL, fetch = FetchType.LAZY, orphanRemoval = true)
	@JoinColumn(name = "AlertId", nullable = true)
	private Alert alert;

	@Basic
	@Column(name = "Attached", nullable = false)
	private Boolean attached;

	/**
	 * This column is nullable, and the checks below read it only together with attached being
	 * false.
	 */
	@Basic
	@Column(name = "DetachReason", nullable = true)
	private DETACH_REASON detachReason;

	/**
	 * False when the last check found the repository metadata inconsistent.
	 */
	@Basic
	@Column(name = "Consistent", nullable = false)
	private Boolean consistent;

	@Basic
	@Column(name = "Licensed", nullable = false)
	private Boolean licensed;

	/**
	 * A maintenance run was stopped before its end and can be resumed.
	 */
	@Basic
	@Column(name = "MaintenanceInterrupted", nullable = false)
	private Boolean maintenanceInterrupted;

	/**
	 * Jobs may interrupt the running space reclaim.
	 */
	@Basic
	@Column(name = "InterruptSpaceReclaim", nullable = false)
	private Boolean interruptSpaceReclaim;

	@Basic
	@Column(name = "SpaceReclaimInterrupted", nullable = false)
	private Boolean spaceReclaimInterrupted;

	/**
	 * A state info has no name of its own.
	 */
	@Override
	public String getName() {
		return null;
	}

	public boolean isDetachedByUser() {
		// Only Boolean.TRUE counts as attached, so a null attached value is treated as detached
		// here.
		return !Boolean.TRUE.equals(attached) && detachReason == DETACH_REASON.USER;
	}

	/**
	 * The repository is detached for a space reclaim that jobs were allowed to interrupt.
	 */
	public boolean canBeInterrupted() {
		// All three conditions must hold. A null interruptSpaceReclaim counts as false.
		return !Boolean.TRUE.equals(attached)
				&& detachReason == DETACH_REASON.SPACE_RECLAIM
				&& Boolean.TRUE.equals(interruptSpaceReclaim);
	}
}
