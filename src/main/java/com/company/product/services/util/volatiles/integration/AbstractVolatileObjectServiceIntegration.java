package com.company.product.services.util.volatiles.integration;

import com.company.product.api.plugin.factory.services.notification.PluginEventListener;
import com.company.product.api.plugin.factory.services.plugin.Plugin;
import com.company.product.api.plugin.features.volatiles.SupportsVolatileObjectProcessing;
import com.company.product.api.plugin.features.volatiles.call.RemoveVolatileObjectRequest;
import com.company.product.api.plugin.misc.EndpointInfo;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.plugin.core.PluginService;
import com.company.product.services.plugin.core.services.PluginLogServiceImpl;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.volatiles.VolatileObjectServiceException;
import com.company.product.services.util.volatiles.model.VolatileObject;
import com.company.product.utils.serialization.SerializationUtils;
import com.google.gson.Gson;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Abstract implementation of VolatileObject service integration.
 *
 * Contains implementation of generic tasks associated with volatile objects.
 *
 */
public abstract class AbstractVolatileObjectServiceIntegration implements VolatileObjectServiceIntegration
{
	@Autowired
	protected GenericResolver gr;
	@Autowired @Qualifier("AlerterMain")
	protected Alerter alerter;
	/**
	 * The dump alerter is only handed to the plugin log services created below, together with the
	 * main alerter.
	 */
	@Autowired @Qualifier("AlerterDump")
	protected Alerter alerterDump;
	@Autowired
	protected PluginService pluginService;

	/**
	 * Shared by all subclasses to parse the JSON stored as a volatile object's data; pretty
	 * printing only changes the layout of serialized output.
	 */
	protected static final Gson gson = SerializationUtils.createGsonSerializer().setPrettyPrinting().create();

	/**
	 * Removes the volatile object through the volatile object processing service of the plugin matching its hypervisor type.
	 *
	 * @param volatileObject entity representing volatile object id and plugin
	 * @param objectInfo entity representing data class for volatile object
	 * @param pluginEventListener listener passed to the removal request
	 * @throws VolatileObjectServiceException if the removal fails
	 */
	protected void removePluginObject(VolatileObject volatileObject, VolatileObjectInfo objectInfo, PluginEventListener pluginEventListener) throws VolatileObjectServiceException
	{
		// Any exception from the steps below, checked or unchecked, reaches the caller wrapped in
		// VolatileObjectServiceException.
		try
		{
			EndpointInfo endpointInfo = constructEndpointInfo(volatileObject, objectInfo);

			// A null endpoint is not an error: only a warning is logged, no plugin is created and
			// the method returns normally.
			if(endpointInfo == null)
			{
				alerter.l7warn("services.volatile.no.endpoint", volatileObject.getName());
				return;
			}

			// Each removal creates its own plugin instance and log service; nothing is cached
			// between calls.
			PluginLogServiceImpl pluginLogService = new PluginLogServiceImpl(alerter, alerterDump);
			Plugin pluginInstance = pluginService.createPluginInstance(PluginDtoHelperService.toPluginType(volatileObject.getHvType()), pluginLogService);

			SupportsVolatileObjectProcessing managementService = getService(pluginInstance);

			// Object and parent type names are resolved to inventory types, then mapped to plugin
			// types for the object's hypervisor type.
			TypeInfo objectType = InventoryTypeService.getTypeInfoFromTypeName(volatileObject.getObjectTypeId());
			TypeInfo parentType = InventoryTypeService.getTypeInfoFromTypeName(volatileObject.getParentTypeId());
			// The stored failure count is passed along so the plugin can see how often removal of
			// this object has already failed.
			RemoveVolatileObjectRequest request = new RemoveVolatileObjectRequest()
					.setEndpointInfo(endpointInfo)
					.setObjectIdentifier(volatileObject.getObjectId())
					.setParentIdentifier(volatileObject.getParentId())
					.setObjectType(PluginDtoHelperService.toPluginType(volatileObject.getHvType(), objectType.getType()))
					.setParentType(PluginDtoHelperService.toPluginType(volatileObject.getHvType(), parentType.getType()))
					.setFailureCount(volatileObject.getFailureCount())
					.setPluginEventListener(pluginEventListener);

			managementService.remove(request);
		}
		catch(Exception e)
		{
			throw new VolatileObjectServiceException(e);
		}
	}

	/**
	 * Abstract method to retrieve required feature service implementation type as {@link SupportsVolatileObjectProcessing} interface.
	 *
	 * @param plugin the plugin used for job
	 * @return service object
	 */
	abstract protected SupportsVolatileObjectProcessing getService(Plugin plugin);

	/**
	 * Abstract method to construct connectable entity to communicate with plugin.
	 *
	 * @param volatileObject entity representing volatile object id and plugin
	 * @param objectInfo entity representing data class for volatile object
	 * @return the endpoint info
	 */
	abstract protected EndpointInfo constructEndpointInfo(VolatileObject volatileObject, VolatileObjectInfo objectInfo);
}
