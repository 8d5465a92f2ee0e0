package com.company.product.services.util.operation;

import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.util.operation.call.StopAllResponse;
import com.company.product.services.util.operation.exception.DuplicateOperationException;
import com.company.product.services.util.operation.model.Operation;

/**
 * The {@link OperationService} is designed to store and manage long-running operations in the whole system.
 */
public interface OperationService {
    /**
     * Registers secondary operation, that is not associated with any VID.
     * @param operation the operation. Cannot be {@code null}.
     */
    void register(Operation operation) throws DuplicateOperationException;

    /**
     * Registers primary operation, that is associated with given primary VID.
     * @param vid the {@code {@link InventoryTypeService#toVid(String, Long)}} of operation's target entity.
     * @param operation the operation. Cannot be {@code null}.
     * @throws DuplicateOperationException when there is already some operation registered for the same input entity.
     */
    void registerUnique(String vid, Operation operation) throws DuplicateOperationException;

    /**
     * Looks up a registered operation, primary or secondary, by its UUID.
     */
    Operation get(String uuid);

    /**
     * Looks up the primary operation registered through registerUnique for the given VID.
     */
    Operation getUnique(String vid);

    /**
     * Request all operations to stop, with predefined timeout.
     * @param timeoutMillis timeout for all operations to stop, milliseconds. Use a negative value for blocking call.
     * @return {@link StopAllResponse}.
     * @throws InterruptedException if thread sleep has been interrupted.
     */
    StopAllResponse stopAll(int timeoutMillis) throws InterruptedException;

    /**
     * Same as stopAll(int), but limited to operations whose target type is in targetTypes.
     */
    StopAllResponse stopAll(int timeoutMillis, HasTypeId... targetTypes) throws InterruptedException;

    /**
     * Removes the operation. The result tells whether anything was removed.
     */
    boolean unregister(Operation operation);

    boolean unregister(String uuid);
}
