package com.company.product.services.inventory.facade.integration;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.hypervisor.dto.DiscoveryItemDto;
import com.company.product.api.services.hypervisor.dto.InventoryDiscoveryItemDto;
import com.company.product.api.services.inventory.dto.CollectInventoryPathRequest;
import com.company.product.api.services.inventory.dto.CollectInventoryRequest;
import com.company.product.api.services.inventory.dto.ListInventoryRequest;
import com.company.product.api.services.inventory.dto.SearchInventoryRequest;
import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.api.services.inventory.model.NamePathDto;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.inventory.facade.collector.InventoryCollectorException;

import java.util.Collection;
import java.util.List;

/**
 * Contract for a per-platform inventory source. Collection, path and search calls report failures
 * as InventoryCollectorException rather than returning partial results. getVirtualMachines is the
 * exception to this and may throw any Exception.
 */
public interface InventoryCollector {

	/** Returns a list of supported {@link ApiConstants.INVENTORY_VIEW_TYPE}.
	 * @return not null */
	Collection<ApiConstants.INVENTORY_VIEW_TYPE> getSupportedViews();

	/** Returns a list of nodes which could be listed in the UI. The UI could
	 * allow to specify a number of top objects to collect along with sub-objects
	 * outside the UI tree (above). The list follows the order returned by this
	 * method.
	 * @return not null */
	Collection<? extends HasTypeId> getListableTypes();

	/** Collects a inventory tree snapshot.
	 * @throws InventoryCollectorException */
	public List<InventoryNode> collect(CollectInventoryRequest request) throws InventoryCollectorException;

	/** Retrieves a list of paths in the inventory tree for the request.
	 * @throws InventoryCollectorException */
	public NamePathDto[] getPaths(CollectInventoryPathRequest request) throws InventoryCollectorException;

	/** Retrieves objects immediately under the specified path.
	 * @throws InventoryCollectorException */
	public List<InventoryNode> list(ListInventoryRequest request) throws InventoryCollectorException;

	/** Searches the inventory for objects matching the request.
	 * @throws InventoryCollectorException */
	public List<InventoryNode> search(SearchInventoryRequest request) throws InventoryCollectorException;

	/** Returns a list of VM objects given a hypervisor and a {@code path}
	 * which the VM resides in.
	 * @param hypervisorId the hypervisor id
	 * @param path must start from root (the returned result from collect)
	 * @return never null. Returns empty list is the view/path does not exist. */
	List<InventoryNode> getVirtualMachines(Long hypervisorId, String path) throws Exception;

	/* Returns collection of custom objects for presenting top level objects in list representation.
	 * @return Can be null if no custom objects are defined. */
	Collection<? extends HasTypeId> getListArtificialTypes();

	/**
	 * Converts virtualized object into DI DTO
	 */
	public <T extends DiscoveryItemDto> T convertToDIDto(final DiscoveryItem item) throws InventoryCollectorException;

    //Implement in collectors for hierarchical types
    public default String detectSourceAccount(String nodeType, String uuid) throws InventoryCollectorException {
        // Collectors without hierarchical types inherit this default, so calling it on them always
        // fails. Callers must either check for support beforehand or handle the exception.
        throw new InventoryCollectorException("Unsupported operation");
    }

    //Implement in collectors for retrieving additional details for inventory object from DI screen
    public void getInventoryDetails(InventoryDiscoveryItemDto item) throws InventoryCollectorException;
}
