/*
 * Persists changes to tenants and their StateInfo records, and looks tenants up by state, type and
 * enablement through GenericResolver. Most writers reattach the given tenant, change it or its
 * StateInfo and save it; removeLabelFromTenants loads all tenants instead. Every failure is
 * wrapped in TenantServiceException. Every writer and every query except getAllTenant runs in a
 * new transaction, so its work commits or rolls back apart from the caller's transaction. The last
 * two methods bypass the resolver: they open a plain JDBC connection from a DatabaseConfiguration
 * and read the Tenants tables directly.
 */
package com.company.product.services.multitenancy.tenant;

import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.state.Alert;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.multitenancy.MultitenancyConstants;
import com.company.product.services.multitenancy.label.model.Label;
import com.company.product.services.multitenancy.tenant.model.StateInfo;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.updater.database.DatabaseConfiguration;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
public class TenantService {

	@Autowired
	@Qualifier("AlerterMt")
	private Alerter alerter;

	@Autowired
	private GenericResolver gr;

	/**
	 * Only the StateInfo record is saved, because progress is stored there; the value passed is
	 * stored as given, null included.
	 */
	@Transactional(readOnly=false,rollbackFor={Throwable.class},propagation=Propagation.REQUIRES_NEW)
	public void setProgress(Tenant tenant, Integer progress) throws TenantServiceException {
		try {
			tenant = gr.reattach(tenant);
			tenant.getStateInfo().setProgress(progress);
			gr.save(tenant.getStateInfo());
		} catch (Throwable t) {
			throw new TenantServiceException(t);
		}
	}

	/**
	 * A null changeReason keeps the previously stored reason but still sets the flag. The reason,
	 * possibly null, is still passed to the log message.
	 */
	@Transactional(readOnly=false,rollbackFor={Throwable.class},propagation=Propagation.REQUIRES_NEW)
	public void setEnabled(Tenant tenant, boolean isEnabled, @N MultitenancyConstants.STATE_CHANGE_REASON changeReason) throws TenantServiceException {
		try {
			tenant = gr.reattach(tenant);
			tenant.getStateInfo().setEnabled(isEnabled);
			if (changeReason!=null) {
				tenant.getStateInfo().setStateChangeReason(changeReason);
			}
			gr.save(tenant.getStateInfo());
			alerter.l7info(Options.prefixedBy(tenant), isEnabled ? "services.mt.enabled" : "services.mt.disabled", changeReason);
		} catch (Throwable t) {
			throw new TenantServiceException(t);
		}
	}

	@SuppressWarnings("Duplicates")
	@Transactional(readOnly=false,rollbackFor={Throwable.class},propagation=Propagation.REQUIRES_NEW)
	public void setStatus(Tenant tenant, StateInfo.STATUS status) throws TenantServiceException {
		try {
			tenant = gr.reattach(tenant);
			if (tenant.getStateInfo().getStatus()!=status) {
				tenant.getStateInfo().setStatus(status);
				gr.saveAndFlush(tenant.getStateInfo());
				alerter.l7info(Options.prefixedBy(tenant), "services.mt.status.change", status);
			}
		} catch (Throwable t) {
			throw new TenantServiceException(t);
		}
	}

	@SuppressWarnings("Duplicates")
	@Transactional(readOnly=false,rollbackFor={Throwable.class},propagation=Propagation.REQUIRES_NEW)
	public Tenant setState(Tenant tenant, Stateful.STATE state) throws TenantServiceException {
		try {
			tenant = gr.reattach(tenant);
			tenant.getStateInfo().setState(state).setStatus(StateInfo.STATUS.NONE).setProgress(0);
			if (state.isOk()) {
				tenant.getStateInfo().setAlert(null);
				tenant.applyEditChanges();
				tenant.getStateInfo().setChangeStatus(StateInfo.CHANGE_STATUS.NONE);
				alerter.clearAlarmsForItem(tenant);
			}
			gr.saveAndFlush(tenant);
			alerter.l7info(Options.prefixedBy(tenant), state.isOk() ? "services.mt.state.change1" : "services.mt.state.change2", state);
			return tenant;
		} catch (Throwable t) {
			throw new TenantServiceException(t);
		}
	}

	/**
	 * With no current alert, the given one is attached as is. Otherwise the existing alert's
	 * title, description and error code are overwritten, so the stored alert object is kept rather
	 * than replaced. Nothing is logged here.
	 */
	@Transactional(readOnly=false,rollbackFor={Throwable.class},propagation=Propagation.REQUIRES_NEW)
	public void attachAlert(Tenant tenant, Alert alert) throws TenantServiceException {
		try {
			tenant = gr.reattach(tenant);
			StateInfo stateInfo = tenant.getStateInfo();
			if (stateInfo.getAlert()==null) {
				stateInfo.setAlert(alert);
			} else {
				stateInfo.getAlert()
					.setTitle(alert.getTitle())
					.setDescription(alert.getDescription())
					.setErrorCode(alert.getErrorCode());
			}
			gr.saveAndFlush(stateInfo);
		} catch (Throwable t) {
			throw new TenantServiceException(t);
		}
	}

	/**
	 * Discards pending edits. Change status goes back to NONE unless a create is still pending, so
	 * a tenant awaiting creation keeps its create marker.
	 */
	@Transactional(readOnly=false,rollbackFor={Throwable.class},propagation=Propagation.REQUIRES_NEW)
	public void rollback(Tenant tenant) throws TenantServiceException {
		try {
			tenant = gr.reattach(tenant);
			tenant.rollbackEditChanges();
			if (!tenant.getStateInfo().getChangeStatus().createIsPending()) {
				tenant.getStateInfo().setChangeStatus(StateInfo.CHANGE_STATUS.NONE);
			}
			gr.saveAndFlush(tenant);
			alerter.l7info(Options.prefixedBy(tenant), "services.mt.rollback");
		} catch (Throwable t) {
			throw new TenantServiceException(t);
		}
	}

	/**
	 * Loads every tenant and removes each of its labels whose id equals the given label's id. Only
	 * tenants that lost at least one label are saved. For example, a tenant whose labels have ids
	 * 1, 2 and 1 loses both id 1 entries and is saved once. The log line is written even when no
	 * tenant matched.
	 */
	@Transactional(readOnly=false,rollbackFor={Throwable.class},propagation=Propagation.REQUIRES_NEW)
	public void removeLabelFromTenants(Label label) throws TenantServiceException {
		try {
			Collection<Tenant> tenants = gr.getAll(Tenant.class);
			for (Tenant tenant : tenants) {
				boolean wasRemoved = false;
				Iterator<Label> iterator = tenant.getLabels().iterator();
				while (iterator.hasNext()) {
					Label tl = iterator.next();
					if (tl.getId().equals(label.getId())) {
						iterator.remove();
						wasRemoved = true;
					}
				}
				if ( wasRemoved ) {
					gr.save(tenant);
				}
			}
			alerter.l7info("services.mt.label.removed.from.tenants", label.getName());
		} catch (Throwable t) {
			throw new TenantServiceException(t);
		}
	}

	/**
	 * Only local tenants whose status is one of the intermediate statuses; the stateInfo alias
	 * lets the query filter on fields of the joined StateInfo.
	 */
	@Transactional(readOnly=true,propagation=Propagation.REQUIRES_NEW)
	public Collection<Tenant> getInIntermediateStatuses() throws TenantServiceException { 
		try {
			return gr.getMultipleByAttribute(Tenant.class,
				Restriction.withAlias("stateInfo"),
				"stateInfo.status", StateInfo.STATUS.getIntermediateStates(),
				"type", Tenant.TYPE.LOCAL_TENANT
			);
		} catch(Throwable t) {
			throw new TenantServiceException(t);
		}
	}

	/**
	 * Local tenants whose change status is CREATE_PENDING.
	 */
	@Transactional(readOnly=true,propagation=Propagation.REQUIRES_NEW)
	public Collection<Tenant> getInCreatePendingChangeStatuses() throws TenantServiceException {
		try {
			return gr.getMultipleByAttribute(Tenant.class,
				Restriction.withAlias("stateInfo"),
				"stateInfo.changeStatus", StateInfo.CHANGE_STATUS.CREATE_PENDING,
				"type", Tenant.TYPE.LOCAL_TENANT
			); 
		} catch(Throwable t) {
			throw new TenantServiceException(t);
		}
	}

	/**
	 * Enabled tenants of both types, with no filter on type.
	 */
	@Transactional(readOnly=true,propagation=Propagation.REQUIRES_NEW)
	public Collection<Tenant> getEnabledTenant() throws TenantServiceException {
		try{
			return gr.getMultipleByAttribute(Tenant.class,
				Restriction.withAlias("stateInfo"),
				"stateInfo.enabled", true
			 );
		}
		catch (Throwable t){
			throw new TenantServiceException(t);
		}
	}

	@Transactional(readOnly=true,propagation=Propagation.REQUIRES_NEW)
	public Collection<Tenant> getEnabledTenant(boolean remoteTenant) throws TenantServiceException {
		try{
			return gr.getMultipleByAttribute(Tenant.class,
				Restriction.withAlias("stateInfo"),
				"stateInfo.enabled", true,
				"type", remoteTenant ? Tenant.TYPE.REMOTE_TENANT : Tenant.TYPE.LOCAL_TENANT
			 );
		}
		catch (Throwable t){
			throw new TenantServiceException(t);
		}
	}

	/**
	 * Unlike the other queries, this one uses the default propagation, so it joins the caller's
	 * transaction. It passes no alias because it filters only on the tenant's own type column.
	 */
	@Transactional(readOnly=true,noRollbackFor={Throwable.class})
	public List<Tenant> getAllTenant(boolean remoteTenant) throws TenantServiceException {
		try {
			return gr.getMultipleByAttribute(Tenant.class, null, "type", remoteTenant ? Tenant.TYPE.REMOTE_TENANT : Tenant.TYPE.LOCAL_TENANT);
		} catch (Throwable t) {
			throw new TenantServiceException(t);
		}		
	}

	/**
	 * Opens a DriverManager connection from the given configuration; try-with-resources closes the
	 * connection and the statement, and closing the statement also closes its ResultSet. To leave
	 * out remote tenants, the type column is compared with LOCAL_TENANT's ordinal, so the stored
	 * values must follow the enum's declaration order. An empty table gives an empty list.
	 */
	public List<String> getTenantUuids(DatabaseConfiguration dc, boolean includeRemote) throws SQLException {
		List<String> uuids = new ArrayList<>();

		// Uses a direct connection instead of the pooled one.
		try (Connection conn = DriverManager.getConnection(dc.getUrl(), dc.getUser(), dc.getPassword());
			Statement stmt = conn.createStatement()) {
			String sql = "SELECT uuid FROM Tenants";
			if (!includeRemote) {
				sql += " WHERE type =" + Tenant.TYPE.LOCAL_TENANT.ordinal();
			}
			ResultSet rs = stmt.executeQuery(sql);
			while (rs.next()) {
				uuids.add(rs.getString(1));
			}
		}

		return uuids;
	}

	/**
	 * Joins the tenant to its state row through stateinfoid and binds the UUID as a parameter. A
	 * UUID with no matching tenant returns false, the same as a disabled tenant, and so does a SQL
	 * NULL flag, because getBoolean reads NULL as false.
	 */
	public boolean isTenantEnabled(DatabaseConfiguration dc, String tenantId) throws SQLException {
		// Uses a direct connection instead of the pooled one.
		try (Connection conn = DriverManager.getConnection(dc.getUrl(), dc.getUser(), dc.getPassword());
			PreparedStatement stmt = conn.prepareStatement("SELECT s.isenabled FROM Tenants AS t INNER JOIN TenantStateInfo AS s ON t.stateinfoid = s.id WHERE t.uuid = ?")) {
			stmt.setString(1, tenantId);
			ResultSet rs = stmt.executeQuery();
			if (rs.next()) {
				return rs.getBoolean(1);
			}
		}

		return false;
	}

}
