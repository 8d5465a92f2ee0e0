/*
 * Removes persisted volatile objects of four kinds, picking the cleanup by the object's stored
 * type name. Backup objects are looked up by numeric id and destroyed synchronously. Agents,
 * mounted targets and pending transporter requests first turn the object's JSON data into a
 * type-specific info class with the shared Gson instance, then clean up through an agent service
 * or a fresh universal plugin instance. Failures are wrapped in VolatileObjectServiceException,
 * and the inherited plugin-based removal path is switched off by the two overrides at the end.
 */
package com.company.product.services.util.volatiles.integration;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.factory.services.plugin.Plugin;
import com.company.product.api.plugin.features.itemrestore.call.CreateRestoreFromBackupSessionRequest;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.features.volatiles.SupportsVolatileObjectProcessing;
import com.company.product.api.plugin.misc.EndpointInfo;
import com.company.product.api.plugin.plugins.universal.plugin.UniversalPlugin;
import com.company.product.constants.ResourceConstants;
import com.company.product.services.agent.AgentService;
import com.company.product.services.agent.AgentServiceException;
import com.company.product.services.agent.volatiles.AgentVolatileObjectInfo;
import com.company.product.services.agent.volatiles.MountedTargetsVolatileObjectInfo;
import com.company.product.services.agent.volatiles.PendingTransporterRequestVolatileObjectInfo;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.core.call.RemoveBackupObjectRequest;
import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.deploy.smb.model.HostInfo;
import com.company.product.services.plugin.core.PluginService;
import com.company.product.services.plugin.core.services.PluginLogServiceImpl;
import com.company.product.services.transporter.transporterHost.TransporterHostService;
import com.company.product.services.transporter.transporterHost.TransporterHostServiceException;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.volatiles.VolatileObjectServiceException;
import com.company.product.services.util.volatiles.integration.call.RemoveIntegrationVolatileObjectRequest;
import com.company.product.services.util.volatiles.model.VolatileObject;
import com.nakivo.nbr.controller.backup.virtualmount.VirtualMountSessionImpl;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class DefaultVolatileObjectServiceIntegration extends AbstractVolatileObjectServiceIntegration
{
	/**
	 * Matched by exact constant name against VolatileObject.getObjectType() in remove, so stored
	 * type strings must equal these names, case included.
	 */
	public enum OBJECT_TYPE
	{
		BACKUP_OBJECT,
		AGENT,
		MOUNTED_TARGETS,
		PENDING_TRANSPORTER_REQUEST;
	}

	@Autowired
	private BackupService backupService;
	@Autowired
	@Qualifier("WindowsAgentService")
	private AgentService windowsAgentService;
	@Autowired
	@Qualifier("LinuxAgentService")
	private AgentService linuxAgentService;

	/**
	 * This field hides the inherited pluginService of the same name, so the methods of this class
	 * read this one.
	 */
	@Autowired
	protected PluginService pluginService;

	@Autowired
	private TransporterHostService transporterHostService;

	@Override
	public void remove(RemoveIntegrationVolatileObjectRequest request) throws VolatileObjectServiceException
	{
		VolatileObject vo = request.getVolatileObject();
		String objectType = vo.getObjectType();
		// An unknown name makes valueOf throw IllegalArgumentException, and a null type makes it
		// throw NullPointerException; neither is wrapped in VolatileObjectServiceException.
		OBJECT_TYPE type = OBJECT_TYPE.valueOf(objectType);
		switch(type)
		{
			case BACKUP_OBJECT:
				// The object id is parsed as a backup object id, for example "42" becomes 42L; a
				// non-numeric id throws NumberFormatException.
				removeBackupObject(vo.getName(), Long.valueOf(vo.getObjectId()));
				break;
			case AGENT:
				removeAgent(vo);
				break;
			case MOUNTED_TARGETS:
				removeMountedTargets(vo);
				break;
			case PENDING_TRANSPORTER_REQUEST:
				runPendingTransporterRequest(vo);
				break;
			default:
				throw new FeatureNotSupportedException();
		}
	}

	@Override
	public boolean isParentOf(Identifiable parent, VolatileObject vo)
	{
		// Always false, so this integration never reports any item as the parent of a volatile
		// object.
		return false;
	}

	private void removeBackupObject(String voName, Long boId) throws VolatileObjectServiceException
	{
		try
		{
			BackupObject bo = gr.get(BackupObject.class, boId);

			// A backup object that no longer exists only logs a warning and returns normally, so
			// the caller treats the cleanup as done.
			if(bo == null)
			{
				alerter.l7warn("services.volatile.no.item", ResourceConstants.TYPE.BACKUP_OBJECT, voName);
				return;
			}
			RemoveBackupObjectRequest request = new RemoveBackupObjectRequest(BackupObject.REMOVE_ACTION.VOLATILE_OBJECT)
					.setBo(bo)
					.setDestroy(true);
			// Synchronous removal finishes before this method returns, so a BackupServiceException
			// surfaces here and is wrapped.
			request.setAsync(false);
			backupService.removeBackupObject(request);
		}
		catch(BackupServiceException e)
		{
			throw new VolatileObjectServiceException(e);
		}
	}

	private void removeAgent(VolatileObject vo) throws VolatileObjectServiceException
	{
		// Null data, or JSON that Gson reads as null, leaves info null, and the method then
		// returns without cleaning anything.
		AgentVolatileObjectInfo info = vo.getData() == null ? null :
				gson.fromJson(vo.getData(), AgentVolatileObjectInfo.class);

		if(info == null)
		{
			return;
		}

		HostInfo hostInfo = new HostInfo().setHost(info.getHost())
				.setUsername(info.getUsername()).setPassword(info.getPassword())
				.setFingerprint(info.getFingerprint()).setKey(info.getKey());

		try
		{
			// The Windows or Linux agent service is chosen from the saved flag; both get the same
			// host credentials.
			if(info.isWindows())
			{
				windowsAgentService.cleanup(hostInfo);
			}
			else
			{
				linuxAgentService.cleanup(hostInfo);
			}
		}
		catch(AgentServiceException e)
		{
			// Only AgentServiceException is wrapped; runtime exceptions from cleanup propagate
			// unchanged.
			throw new VolatileObjectServiceException(e);
		}
	}

	private void removeMountedTargets(VolatileObject vo) throws VolatileObjectServiceException
	{
		MountedTargetsVolatileObjectInfo info = vo.getData() == null ? null :
				gson.fromJson(vo.getData(), MountedTargetsVolatileObjectInfo.class);

		if(info == null)
		{
			return;
		}

		try
		{
			// Rebuilds a virtual mount session for the same repository, backup, savepoint and
			// source that were saved when the targets were mounted.
			CreateRestoreFromBackupSessionRequest request = new CreateRestoreFromBackupSessionRequest(
					info.getRepository(),
					info.getBackupUuid(),
					info.getSavepointUuid(),
					info.getSource().getInfo());

			PluginLogServiceImpl pluginLogService = new PluginLogServiceImpl(alerter, alerterDump);
			UniversalPlugin plugin = (UniversalPlugin)pluginService.createPluginInstance(PluginConstants.PLUGIN_TYPE.UNIVERSAL, pluginLogService);

			// The cast to VirtualMountSessionImpl is needed to reach the setters that restore the
			// saved portal and target state.
			VirtualMountSessionImpl session = (VirtualMountSessionImpl)plugin.getBackupRepositoryService().createVirtualMountSession(request);

			// Fill the session with the state saved in the volatile object.
			session.setPortal(info.getPortal());
			// These values must be set before close, because close dismounts using whatever portal
			// and target state the session holds.
			session.setPortals(info.getPortals());
			session.setTargetsMounted(info.getTargetsMounted());
			session.setTargetsPrepared(info.getTargetsPrepared());

			// calling close will dismount targets using already restored properties.
			session.close();
		}
		catch(Throwable t)
		{
			// Catching Throwable wraps every failure inside the try, including null source info,
			// failed casts and plugin errors.
			throw new VolatileObjectServiceException(t);
		}
	}

	private void runPendingTransporterRequest(VolatileObject vo) throws VolatileObjectServiceException
	{
		PendingTransporterRequestVolatileObjectInfo info = vo.getData() == null ? null :
				gson.fromJson(vo.getData(), PendingTransporterRequestVolatileObjectInfo.class);

		if(info == null)
		{
			return;
		}

		TransporterHost transporterHost = null;
		try
		{
			// The transporter is found by the host and port saved in the data; a lookup failure is
			// only logged, leaving transporterHost null.
			transporterHost = transporterHostService.getByHostAndPort(
					info.getTransporterHostInfo().getHost(), info.getTransporterHostInfo().getPort());
		}
		catch(TransporterHostServiceException e)
		{
			alerter.error(e);
		}

		// An unknown or unreachable transporter ends the method quietly, so the saved request is
		// not run and no exception is raised.
		if(transporterHost == null)
		{
			return;
		}

		TransporterHostInfo transporterHostInfo = PluginDtoHelperService.toPluginType(transporterHost);

		try
		{
			PluginLogServiceImpl pluginLogService = new PluginLogServiceImpl(alerter, alerterDump);
			UniversalPlugin plugin = (UniversalPlugin)pluginService.createPluginInstance(PluginConstants.PLUGIN_TYPE.UNIVERSAL, pluginLogService);
			// Replays the saved request on the transporter, after converting the host to its
			// plugin DTO form.
			plugin.getTransporterService().runPendingTransporterRequest(transporterHostInfo, info.getRequest());
		}
		catch(Throwable t)
		{
			throw new VolatileObjectServiceException(t);
		}

	}
	/**
	 * The inherited removePluginObject never reaches this, because constructEndpointInfo below
	 * returns null first.
	 */
	@Override
	protected SupportsVolatileObjectProcessing getService(Plugin plugin)
	{
		throw new FeatureNotSupportedException();
	}

	/**
	 * Returning null makes the inherited removePluginObject log a no-endpoint warning and return
	 * before it creates a plugin or calls getService.
	 */
	@Override
	protected EndpointInfo constructEndpointInfo(VolatileObject volatileObject, VolatileObjectInfo objectInfo)
	{
		return null;
	}
}
