package com.company.product.hypervisors.hpe3par.discovery.core.model;

import com.company.product.services.core.state.Alert;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemStateInfo;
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

/**
 * Stored in hpe3par_DiscoveryItemsStateInfo. Status, state, changeStatus and progress are non-null
 * columns, so every instance needs all four set before it is saved.
 */
@Entity(name = "hpe3parDiStateInfo")
@Table(name = "hpe3par_DiscoveryItemsStateInfo")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class StateInfo implements DiscoveryItemStateInfo {

	/**
	 * Identifier.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "Id")
	private Long id;

	/**
	 * Status of the item.
	 */
	@Basic
	@Column(name = "Status", nullable = false)
	private STATUS status;

	/**
	 * State of the item
	 */
	@Basic
	@Column(name = "State", nullable = false)
	private Stateful.STATE state;

	/**
	 * Status of the item changes. Based on the value of this field, changes will not be synced, scheduled operations
	 * relative to this element will be skipped, ...
	 * 
	 * NONE indicates that the element is in sync with the REAL one.
	 * 
	 * CREATE_PENDING indicates that the element is just created and the creation process on the real system is in
	 * progress. The REAL element has not yet been created.
	 * 
	 * CHANGE_PENDING indicates that the changes applied to the item must be sync with the REAL element (critical
	 * fields).
	 */
	@Basic
	@Column(name = "ChangeStatus", nullable = false)
	private CHANGE_STATUS changeStatus;

	/**
	 * Progress of the current activity in a percentage form.
	 */
	@Basic
	@Column(name = "Progress", nullable = false)
	private Integer progress;

	/**
	 * Alert
	 */
	@OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER, orphanRemoval = true)
	@JoinColumn(name = "AlertId")
	private Alert alert;

	public static enum STATUS {
		NONE, UPDATING;

		/**
		 * UPDATING is the only intermediate status; NONE is the settled one.
		 */
		public static List<STATUS> getIntermediateStates() {
			return CollectionUtils.arl(new STATUS[]{UPDATING});
		}
	}

	public static enum CHANGE_STATUS {
		NONE,
		CREATE_PENDING,
		CHANGE_PENDING;

		/**
		 * True for both pending values; only NONE means the item is in sync with the real element.
		 */
		public boolean hasChanges() {
			return NONE != this;
		}

		public boolean createIsPending() {
			return CREATE_PENDING == this;
		}

		public boolean changeIsPending() {
			return CHANGE_PENDING == this;
		}
	}

	/**
	 * Starting state for a new item: CREATE_PENDING because the real element does not exist yet,
	 * status NONE, state OK and progress 0. This covers every non-null column; the alert stays
	 * null.
	 */
	public static StateInfo createAfterInitialCreationState() {
		return new StateInfo().setChangeStatus(CHANGE_STATUS.CREATE_PENDING).setStatus(STATUS.NONE)
				.setState(Stateful.STATE.OK).setProgress(0);
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public STATUS getStatus() {
		return status;
	}

	public StateInfo setStatus(STATUS status) {
		this.status = status;
		return this;
	}

	public Stateful.STATE getState() {
		return state;
	}

	public StateInfo setState(Stateful.STATE state) {
		this.state = state;
		return this;
	}

	public CHANGE_STATUS getChangeStatus() {
		return changeStatus;
	}

	public StateInfo setChangeStatus(CHANGE_STATUS changeStatus) {
		this.changeStatus = changeStatus;
		return this;
	}

	@Override
	public Integer getProgress() {
		return progress;
	}

	@Override
	public StateInfo setProgress(Integer progress) {
		this.progress = progress;
		return this;
	}

	@Override
	public Alert getAlert() {
		return alert;
	}

	/**
	 * The alert is cascaded with orphan removal, so replacing it or setting it to null deletes the
	 * previous Alert row on flush.
	 */
	@Override
	public StateInfo setAlert(Alert alert) {
		this.alert = alert;
		return this;
	}

}
