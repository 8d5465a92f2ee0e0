/*
 * A JPA entity, cached read-write at second level, that holds the lifecycle state of a remote
 * node. It records which change is pending, what operation is running, the health state, progress,
 * one owned alert and an auto power-off flag. The two factory methods build starting states. The
 * setters return this, so values can be chained. The private update copies one instance into
 * another, and both cloneInstance and updateItem go through it.
 */
package com.company.product.services.transporter.transporterHost.model;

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

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Entity(name = "RnStateInfo")
@Table(name = "RemoteNodesStateInfo")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class StateInfo implements Identifiable {

	/**
	 * Records which kind of change is waiting. hasChanges is true for every value except NONE, so
	 * CREATE_PENDING, CHANGE_PENDING and DEPLOY_PENDING all count as changes.
	 */
	public static enum CHANGE_STATUS{
		NONE,
		CREATE_PENDING,
		CHANGE_PENDING,
		DEPLOY_PENDING;

		public boolean hasChanges(){
			return NONE != this;
		}

		public boolean createIsPending(){
			return CREATE_PENDING == this;
		}
		public boolean changeIsPending(){
			return CHANGE_PENDING == this;
		}

		public boolean deployIsPending(){
			return DEPLOY_PENDING == this;
		}
	}

	public static enum STATUS{
		NONE,
		UPDATING,
		REFRESHING;

		public boolean isUpdating(){
			return UPDATING.equals(this);
		}

		/**
		 * The list holds only UPDATING, so REFRESHING is not treated as an intermediate state.
		 */
		public static List<STATUS> getIntermediateStates(){
			return CollectionUtils.arl(UPDATING);
		}

	}

	/**
	 * Initial state info for a newly created item: creation pending, status none, state OK.
	 */
	public static StateInfo createAfterInitialCreationState(){
		return new StateInfo().setChangeStatus( CHANGE_STATUS.CREATE_PENDING).
				setStatus( STATUS.NONE).
				setState( Stateful.STATE.OK).
				setProgress( 0 ).
				setWasAutoPoweredOff( false);
	}

	/**
	 * Uses the same starting values as createAfterInitialCreationState except for the change
	 * status, which is DEPLOY_PENDING here.
	 */
	public static StateInfo createAfterInitialDeploymentState(){
		return new StateInfo().setChangeStatus( CHANGE_STATUS.DEPLOY_PENDING).
				setStatus( STATUS.NONE).
				setState( Stateful.STATE.OK).
				setProgress( 0 ).
				setWasAutoPoweredOff( false );
	}

	/**
	 * With identity generation, the id stays null until the row is inserted, and the database
	 * assigns it then.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "Id")
	private Long id;

	/**
	 * These columns are not nullable. The factories set all of them, but a StateInfo built with
	 * the bare constructor leaves them null until each setter is called.
	 */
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
	 * The alert is owned by this row. Cascade ALL saves and deletes it together with this row, and
	 * orphanRemoval deletes the old alert row when this field is replaced or set to null. Lazy
	 * fetching loads the alert on first access.
	 */
	@OneToOne(cascade = CascadeType.ALL, fetch = FetchType.LAZY, orphanRemoval = true)
	@JoinColumn(name = "AlertId", nullable = true)
    private Alert alert;

	@Basic
	@Column(name = "WasAutoPoweredOff", nullable = false)
	private Boolean wasAutoPoweredOff;

	@Override
	public Long getId() {
		return id;
	}

	/**
	 * A state info has no name of its own, so this always returns null.
	 */
	@Override
	public String getName() {
		return null;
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

	public Integer getProgress() {
		return progress;
	}

	public StateInfo setProgress(Integer progress) {
		this.progress = progress;
		return this;
	}
	

	public Alert getAlert() {
		return alert;
	}

	public StateInfo setAlert(Alert alert) {
		this.alert = alert;
		return this;
	}
	

	public Boolean getWasAutoPoweredOff() {
		return wasAutoPoweredOff;
	}

	public StateInfo setWasAutoPoweredOff(Boolean wasAutoPoweredOff) {
		this.wasAutoPoweredOff = wasAutoPoweredOff;
		return this;
	}

	/**
	 * The copy has no id, so saving it makes a new row, and so does its own copy of the source's
	 * alert.
	 */
	public StateInfo cloneInstance(){
		StateInfo clone = new StateInfo();
		clone.update(this);
		return clone;
	}

	/**
	 * Overwrites this row's values with those of newItem and keeps this row's id, so saving it
	 * updates the existing row.
	 */
	public void updateItem(StateInfo newItem) {
		update(newItem);
	}

	/**
	 * Copies every field except the id. The alert is copied into a new row, as each state info
	 * owns its alert and deletes it when it is cleared or replaced.
	 */
	private void update(StateInfo newItem) {
		Alert alert = newItem.getAlert();
		// Only the error code, title and description are carried into the new Alert. The enums and
		// wrapper values are assigned directly from newItem.
		this.setAlert(alert == null ? null : new Alert(alert.getErrorCode(), alert.getTitle(), alert.getDescription())).
			 setChangeStatus(newItem.getChangeStatus()).
			 setProgress(newItem.getProgress()).
			 setState(newItem.getState()).
			 setStatus(newItem.getStatus()).
			 setWasAutoPoweredOff(newItem.getWasAutoPoweredOff());
	}

}
