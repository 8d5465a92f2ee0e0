/*
 * Exposes MS SQL item recovery as a secured remoting API over sessions kept in ephemeral data
 * under the ITEM_RECOVERY_SERVICE key. Callers list instances, choose one, list databases and
 * start a recovery. Each call finds the agent session by its id, and listing and starting wrap any
 * failure in RtsItemRecoveryException.
 */
package com.company.product.services.rts.mssql.facade;

import com.company.product.api.plugin.features.itemrestore.call.util.FilesystemObjectNameResolver;
import com.company.product.api.services.recovery.RtsItemRecoveryException;
import com.company.product.api.services.recovery.SqlRecoveryManagement;
import com.company.product.api.services.recovery.call.SqlRecoveryRequest;
import com.company.product.api.services.recovery.dto.ListDatabasesDto;
import com.company.product.api.services.recovery.dto.ListInstancesDto;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.i18n.Lang;
import com.company.product.services.rts.mssql.core.SqlRecoveryService;
import com.company.product.services.rts.rts.core.RtsItemRecoveryService;
import com.company.product.services.rts.rts.core.model.AgentSessionContext;
import com.company.product.services.rts.util.RtsUtils;
import com.company.product.services.util.ephemeral.EphemeralDataService;
import com.company.product.utils.ValidationUtils;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

@Service
@RemotingApiAction(SqlRecoveryManagement.class)
public class SqlRecoveryFacade implements SqlRecoveryManagement {

	@Autowired
	private RtsItemRecoveryService rtsItemRecoveryService;

	@Autowired
	protected EphemeralDataService ephemeralDataService;

	@Autowired
	private SqlRecoveryService sqlRecoveryService;

	/**
	 * An unknown session id fails early with a localized no-session message rather than with an
	 * error from the service.
	 */
	@Override
	@RemotingApiMethod
	@Secured("PERMISSION_RUN_OLR_MS_SQL")
	public ListInstancesDto listInstances(final String sessionUuid) throws RtsItemRecoveryException {
		final AgentSessionContext context = (AgentSessionContext) this.ephemeralDataService.get("ITEM_RECOVERY_SERVICE", sessionUuid);
		if (context == null) {
			throw new RtsItemRecoveryException(Lang.get("services.rts.error.no.session.state", new Object[]{sessionUuid}));
		}
		List<String> instances;
		try {
			instances = this.sqlRecoveryService.listInstances(context);
		} catch (Throwable t) {
			throw new RtsItemRecoveryException(t);
		}
		return new ListInstancesDto(instances);
	}

	/**
	 * Both values must be non-empty. The instance is stored on the session context, where
	 * SqlRecoveryOperation reads it back for its start event.
	 */
	@Override
	@RemotingApiMethod
	@Secured("PERMISSION_RUN_OLR_MS_SQL")
	public void setSqlInstance(final String sessionUuid, final String instance) {
		ValidationUtils.assertNotEmpty(sessionUuid, "common.error.empty.value", new Object[]{"sessionUuid"});
		ValidationUtils.assertNotEmpty(instance, "common.error.empty.value", new Object[]{"instance"});
		final AgentSessionContext context = (AgentSessionContext)this.ephemeralDataService.get("ITEM_RECOVERY_SERVICE", sessionUuid);
		context.setInstance(instance);
	}

	/**
	 * Rewrites the request in place, then delegates to the item recovery service and returns its
	 * result. Any failure, including a missing session, surfaces as RtsItemRecoveryException.
	 */
	@Override
	@RemotingApiMethod
	@Secured("PERMISSION_RUN_OLR_MS_SQL")
	public String startSqlRecovery(final SqlRecoveryRequest request) throws RtsItemRecoveryException {
		try {
			final AgentSessionContext context = (AgentSessionContext) this.ephemeralDataService.get("ITEM_RECOVERY_SERVICE", request.getSessionUuid());
			final FilesystemObjectNameResolver resolver = this.rtsItemRecoveryService.getNameResolver(context.getVirtualMountSessionContext().getUuid());
			// Credentials stored on the session replace any the caller sent; without them the
			// request keeps its own.
			if (context.getCifsCredentials() != null) {
				request.setCredentialDto(context.getCifsCredentials());
			}
			List<String> paths = request.getPaths();
			List<String> convertedPaths = new ArrayList<>(paths.size());
			// Each path is converted against the resolver of the session's virtual mount.
			for(String path: paths) {
				convertedPaths.add(RtsUtils.convertPath(path, resolver, false));
			}
			// The request's own list is cleared and refilled rather than replaced, so it must be
			// modifiable. The caller's list object ends up holding the converted paths.
			paths.clear();
			paths.addAll(convertedPaths);

			return this.rtsItemRecoveryService.recover(request);
		} catch (Throwable t) {
			throw new RtsItemRecoveryException(t);
		}
	}

	/**
	 * Lists databases for the instance passed in, not the one stored by setSqlInstance. Both
	 * arguments must be non-empty, and service errors are wrapped.
	 */
	@Override
	@RemotingApiMethod
	@Secured("PERMISSION_RUN_OLR_MS_SQL")
	public ListDatabasesDto listSqlDatabases(final String sessionUuid, final String instance) throws RtsItemRecoveryException {
		ValidationUtils.assertNotEmpty(sessionUuid, "common.error.empty.value", new Object[]{"sessionUuid"});
		ValidationUtils.assertNotEmpty(instance, "common.error.empty.value", new Object[]{"instance"});
		final AgentSessionContext context = (AgentSessionContext) this.ephemeralDataService.get("ITEM_RECOVERY_SERVICE", sessionUuid);
		List<String> databases;
		try {
			databases = this.rtsItemRecoveryService.listDatabases(context, instance, String.class);
			return new ListDatabasesDto(databases);
		} catch (Throwable t) {
			throw new RtsItemRecoveryException(t);
		}
	}
}
