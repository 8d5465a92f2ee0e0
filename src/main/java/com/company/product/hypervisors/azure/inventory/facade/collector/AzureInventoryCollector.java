/*
 * Builds inventory nodes for the Azure blob environment view and turns Azure discovery items into
 * DTOs. collect resolves an optional root vid and hands it to collectVirtualEnvironmentView, which
 * accepts only an AzureDiscoveryItem root: it loads that item's blob containers and creates a node
 * for each through an AzureInventoryCollectContext, then returns the root's children. A request
 * without a root vid therefore ends in an InventoryCollectorException. On the DTO side,
 * convertToDIDto delegates to toDto, which combines lock state, state info, container count and
 * alert details. convertSpecificDetail copies the Azure fields from such a DTO onto an inventory
 * DTO.
 */
package com.company.product.hypervisors.azure.inventory.facade.collector;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.hypervisors.azure.discovery.dto.AzureDiscoveryItemDto;
import com.company.product.api.services.hypervisor.dto.DiscoveryItemDto;
import com.company.product.api.services.hypervisor.dto.InventoryDiscoveryItemDto;
import com.company.product.api.services.inventory.dto.CollectInventoryRequest;
import com.company.product.api.services.inventory.dto.SearchInventoryRequest;
import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.api.services.inventory.model.InventoryNodeImpl;
import com.company.product.hypervisors.azure.constants.AzureConstants;
import com.company.product.hypervisors.azure.discovery.core.exception.AzureBlobContainerServiceException;
import com.company.product.hypervisors.azure.discovery.core.model.AzureBlobContainer;
import com.company.product.hypervisors.azure.discovery.core.model.AzureDiscoveryItem;
import com.company.product.hypervisors.azure.discovery.core.model.StateInfo;
import com.company.product.hypervisors.azure.discovery.core.services.AzureBlobContainerService;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.state.Alert;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.facade.collector.AbstractInventoryCollector;
import com.company.product.services.inventory.facade.collector.InventoryCollectorException;
import com.company.product.services.inventory.facade.factory.InventoryNodeFactoryException;
import com.company.product.services.util.lock.LockService;
import com.company.product.ui.api.filter.DataFilterCriterion;
import com.company.product.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class AzureInventoryCollector extends AbstractInventoryCollector {
	/**
	 * Supplies the blob container count for a discovery item and the containers that belong to it.
	 */
	@Autowired
	private AzureBlobContainerService azureBlobContainerService;
	/**
	 * Reports whether a discovery item is locked; the result is copied into the DTO.
	 */
	@Autowired
	private LockService lockService;

	@Override
	public Collection<ApiConstants.INVENTORY_VIEW_TYPE> getSupportedViews() {
		return CollectionUtils.arl(ApiConstants.INVENTORY_VIEW_TYPE.AZURE_BLOB_ENVIRONMENT);
	}

	@Override
	public Collection<? extends HasTypeId> getListableTypes() {
		// The two entity types this collector lists: discovery items and their blob containers.
		return CollectionUtils.arl(
				AzureConstants.TYPE.AZURE_DISCOVERY_ITEM,
				AzureConstants.TYPE.AZURE_BLOB_CONTAINER);
	}

	/**
	 * Read-only transaction; noRollbackFor Throwable keeps any exception from marking it for
	 * rollback.
	 */
	@Transactional( readOnly = true, noRollbackFor = Throwable.class)
	@Override
	public List<InventoryNode> collect(CollectInventoryRequest request) throws InventoryCollectorException {
		try {
			// The switch has only a default branch, so every view type takes the same path and is
			// passed on unchanged.
			switch (request.getViewType()) {
				default:
				String rootVid = request.getRootNodeVid();
				if (rootVid != null) {
					// The vid is resolved and cast to Identifiable; a wrong type raises
					// ClassCastException, which the catch below wraps.
					Identifiable root = (Identifiable) InventoryUtils.get(gr,rootVid);
					return collectVirtualEnvironmentView(root, null, request.getViewType());
				} else {
					// A null root is rejected with FeatureNotSupportedException further down, so
					// this branch always fails.
					return collectVirtualEnvironmentView(null, null, request.getViewType());
				}
			}
		} catch (Throwable t) {
			// Every Throwable, including unchecked exceptions and errors, leaves as an
			// InventoryCollectorException.
			throw new InventoryCollectorException(t);
		}
	}

	@Override
	protected InventoryNode listChildren(Long id, String type, Set<String> includeTypes, Set<String> excludeTypes, List<String> selectedItems, List<DataFilterCriterion> additionalFilters) throws Exception {
		return null;
	}

	@Override
	public List<InventoryNode> search(SearchInventoryRequest request) throws InventoryCollectorException {
		return null;
	}

	@Override
	public List<InventoryNode> getVirtualMachines(Long id, String type) throws Exception {
		return null;
	}

	@Override
	protected Class getDiscoveryItemClass() {
		return AzureDiscoveryItem.class;
	}

	@Override
	protected void convertSpecificDetail(DiscoveryItemDto discoveryItem, InventoryDiscoveryItemDto dto) {
		// The cast needs an AzureDiscoveryItemDto, such as toDto produces; any other DTO type
		// throws ClassCastException.
		AzureDiscoveryItemDto azureDIDto = (AzureDiscoveryItemDto)discoveryItem;
		// Each setter returns the DTO, which allows the chain; the client secret is copied here
		// along with the other Azure fields.
		dto
				.setStorageAccount(azureDIDto.getStorageAccount())
				.setTenantId(azureDIDto.getTenantId())
				.setClientSecret(azureDIDto.getClientSecret())
				.setAzureBlobContainerCount(azureDIDto.getAzureBlobContainerCount())
				.setClientId(azureDIDto.getClientId());

		// Fields shared by all discovery item types are copied after the Azure-specific ones.
		convertCommonData(azureDIDto, dto);
	}

	@Override
	public <T extends DiscoveryItemDto> T convertToDIDto(DiscoveryItem discoveryItem) throws InventoryCollectorException {
		try {
			// A non-Azure item fails the cast and is wrapped. The unchecked cast to T fails at the
			// call site if the caller expects a type that AzureDiscoveryItemDto is not.
			return (T) toDto((AzureDiscoveryItem)discoveryItem);
		} catch (Throwable t) {
			throw new InventoryCollectorException(t);
		}
	}

	private AzureDiscoveryItemDto toDto(AzureDiscoveryItem di) throws AzureBlobContainerServiceException {
		boolean locked = lockService.isLocked(di);
		String diVid = InventoryTypeService.toVid(di);
		// si is used without a null check, so a missing StateInfo ends in a NullPointerException.
		StateInfo si = di.getStateInfo();
		// wasDiscoveredOnce is true once no create is pending, and wasEdited is true while a
		// change is pending; an item still waiting for its first create gets false for
		// wasDiscoveredOnce.
		AzureDiscoveryItemDto dto = (AzureDiscoveryItemDto) new AzureDiscoveryItemDto()
				.setVid(diVid)
				.setName(di.getName())
				.setState(DtoHelperService.convertTo(ApiConstants.STATE.class, di.getState()))
				.setStatus(DtoHelperService.convertTo(ApiConstants.DISCOVERY_ITEM_STATUS.class, si.getStatus()))
				.setChangeStatus(DtoHelperService.convertTo(ApiConstants.DISCOVERY_ITEM_CHANGE_STATUS.class, si.getChangeStatus()))
				.setPreventModification(di.getPreventModification())
				.setLocked(locked)
				.setWasDiscoveredOnce(!si.getChangeStatus().createIsPending())
				.setWasEdited(si.getChangeStatus().changeIsPending())
				.setProgress(si.getProgress());

		// Calls the service on every conversion; a service failure propagates as
		// AzureBlobContainerServiceException.
		int blobContainerCount = azureBlobContainerService.getAzureBlobContainerCount(di);
		dto
				.setStorageAccount(di.getStorageAccount())
				.setTenantId(di.getTenantId())
				.setClientId(di.getClientId())
				.setAzureBlobContainerCount(blobContainerCount)
				.setTargetVid(diVid);

		Alert alert = si.getAlert();
		// Alert fields are set only when an alert exists and otherwise stay unset.
		if (alert != null) {
			dto.setAlertErrorCode(alert.getErrorCode())
					.setAlertTitle(alert.getTitle())
					.setAlertDescription(alert.getDescription());
		}
		return dto;
	}

	private List<InventoryNode> collectVirtualEnvironmentView(@N Identifiable candidateRoot, @N String filter, ApiConstants.INVENTORY_VIEW_TYPE viewType) throws InventoryNodeFactoryException, AzureBlobContainerServiceException {
		ApiConstants.INVENTORY_VIEW_TYPE.AZURE_BLOB_ENVIRONMENT.equals(viewType);
		// A filter counts only if it is non-empty; a root combined with a filter is rejected.
		boolean isFiltered = filter != null && !filter.isEmpty();
		if (candidateRoot != null && isFiltered) {
			throw new FeatureNotSupportedException();
		}
		// Without a root the result hangs under a blank node. The children list is created first
		// because the root's children are what this method returns.
		InventoryNode root = candidateRoot == null ? new InventoryNodeImpl() : inventoryNodeService.create(candidateRoot);
		root.setChildren(new ArrayList<>(5));
		AzureInventoryCollectContext context = new AzureInventoryCollectContext(root, inventoryNodeService, isFiltered);

		List<AzureDiscoveryItem> azureDiscoveryItems = null;
		// Only an AzureDiscoveryItem root is supported; any other root, or null, throws
		// FeatureNotSupportedException.
		if(candidateRoot instanceof AzureDiscoveryItem) {
			List<AzureBlobContainer> azureBlobContainers = azureBlobContainerService.getByDiscoveryItem((AzureDiscoveryItem) candidateRoot);
			processNodes(azureDiscoveryItems, context);
			processNodes(azureBlobContainers, context);
		}
		else {
			throw new FeatureNotSupportedException();
		}

		return root.getChildren();
	}

	private void processNodes(Collection<? extends Identifiable> objects, AzureInventoryCollectContext context) throws InventoryNodeFactoryException {
		if (objects != null) {
			for (Identifiable o : objects) {
				InventoryNode node = context.getOrCreateNode(o);
				// Each node gets a non-null children list, so a container node ends with an empty
				// list rather than null.
				if (node.getChildren() == null) node.setChildren(new ArrayList<>());
			}
		}
	}
}
