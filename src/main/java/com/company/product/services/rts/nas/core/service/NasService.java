package com.company.product.services.rts.nas.core.service;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.recovery.ItemRecoveryManagementException;
import com.company.product.api.services.recovery.RtsItemRecoveryException;
import com.company.product.api.services.recovery.call.CreateRequestDto;
import com.company.product.api.services.recovery.call.DownloadRequest;
import com.company.product.api.services.recovery.call.ForwardRequest;
import com.company.product.api.services.recovery.call.NasRecoveryRequest;
import com.company.product.api.services.recovery.call.SearchRequest;
import com.company.product.api.services.recovery.dto.FlrCreateResultDto;
import com.company.product.api.services.recovery.dto.FlrListDto;
import com.company.product.api.services.recovery.dto.FlrSessionStateDto;
import com.company.product.api.services.recovery.dto.OperationStatusDto;
import com.company.product.api.services.recovery.dto.RecoverableItemDto;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.rts.rts.core.RtsItemRecoveryServiceException;

import java.io.File;

/**
 * Provides access to NAS filesystem recovery.
 */
public interface NasService extends TenantLifecycleAware {

    /**
     * Opens a new NAS session, restoring a NAS from a backup.
     *
     * @param createRequest The {@link CreateRequestDto} with the parameters for creating the new session
     * @return The {@link FlrCreateResultDto} containing data about the newly created session
     * @throws ItemRecoveryManagementException
     */
    FlrCreateResultDto createSession(CreateRequestDto createRequest) throws ItemRecoveryManagementException;

    /**
     * Returns the current state of the session with the given ID.
     *
     * @param sessionId The ID of the session for which to retrieve the state
     * @return A {@link FlrSessionStateDto} stating the current state of the session
     * @throws ItemRecoveryManagementException
     */
    FlrSessionStateDto getState(String sessionId) throws ItemRecoveryManagementException;

    /**
     * Returns the status of the requested operation
     *
     * @param sessionId   id of the session that started operation
     * @param operationId id of the operation to query about
     * @return operation status
     */
    OperationStatusDto getOperationStatus(String sessionId, String operationId) throws ItemRecoveryManagementException;

    /**
     * Fetches a list result by session ID and list ID. Unlike list, it takes no path, filter or
     * paging arguments, so those are fixed by whatever produced the listId.
     */
    FlrListDto<RecoverableItemDto> getListResult(String sessionId, String listId) throws ItemRecoveryManagementException;

    /**
     * List the contents of the given path in the session with the given ID, which is returned from a call to {@link #createSession(CreateRequestDto)}.
     *
     * @param sessionId      The ID of the session in which to perform this operation, created with a call to {@link #createSession(CreateRequestDto)}.
     * @param onceSelectedPath     A valid path to list the sub-items. The root path is "/"
     * @param listFilter     The filter to apply for the search
     * @param listMode       The list mode to use
     * @param start          The 0-based start index of the items in the list to retrieve
     * @param limit          The maximum number of items in the overall list to retrieve
     * @return The list result.
     */
    FlrListDto<RecoverableItemDto> list(String sessionId, String onceSelectedPath, ApiConstants.RECOVERY_LIST_FILTER listFilter, ApiConstants.RECOVERY_LIST_MODE listMode, Integer start, Integer limit) throws
            ItemRecoveryManagementException, RtsItemRecoveryException;

    /**
     * Search across the whole Nas filesystem in the given session.
     *
     * @param request            The {@link SearchRequest} containing the parameters for the search.
     * @return The ID of the search operation which can be used to retrieve the result.
     * @throws ItemRecoveryManagementException
     */
    String search(SearchRequest request) throws ItemRecoveryManagementException;

    /**
     * Removes the session with the given ID, closing it and releasing system resources if necessary.
     *
     * @param sessionId The ID of the session to remove.
     * @throws ItemRecoveryManagementException
     */
    void remove(String sessionId, String operationId) throws ItemRecoveryManagementException;

    /**
     * Forwards the contents of the given paths in the filesystem to the given target path.
     * This means that the parent folder structure is omitted for files which appear directly in the root of the source items to be forwarded.
     * For e.g. the following filesystem structure:
     * <ul><li>C:
     * -> {@literal <}DIR {@literal >} Documents
     * -> {@literal <}DIR {@literal >} Temp
     * -> {@literal <}DIR {@literal >} user1
     * -> doc1.txt
     * -> doc2.txt
     * -> {@literal <}DIR {@literal >} user2
     * -> doc1.txt
     * -> doc2.txt
     * -> {@literal <}DIR {@literal >} folder
     * -> doc1.txt
     * -> doc2.txt</ul>
     * <p>
     * The following paths are the all child items of C:/folder root item:
     * <ul><li>/C:/folder/doc1.txt
     * -> /C:/folder/doc2.txt</ul>
     * <p>
     * This means that if the following paths are forwarded to "/D:":
     * <p>
     * <ul><li>/C:/folder
     * -> /C:/folder/doc1.txt
     * -> /C:/folder/doc2.txt</ul>
     * <p>
     * the contents of the "folder" source directory would appear directly in the root of the destination target directory, like so:
     * <p>
     * <ul><li>D:
     * -> doc1.txt
     * -> doc2.txt</ul>
     * <p>
     * Another example of directly forwarding the contents of a folder would be the following nested structure:
     * <ul><li>C:
     * -> {@literal <}DIR {@literal >} folder
     * -> {@literal <}DIR {@literal >} subfolder
     * -> doc2.txt
     * -> doc1.txt
     * -> {@literal <}DIR {@literal >} Temp
     * -> user1
     * -> doc1.txt
     * -> doc2.txt</ul>
     * <p>
     * The following paths are the all child items of C:/folder root item:
     * <ul><li>/C:/folder/subfolder
     * -> /C:/folder/subfolder/doc2.txt
     * -> /C:/folder/subfolder/doc1.txt</ul>
     * <p>
     * This means that when forwarding the folder /C:/folder with the paths listed above, the destination structure would look like this:
     * <p>
     * <ul><li>D:
     * -> {@literal <}DIR {@literal >} subfolder
     * -> doc2.txt
     * -> doc1.txt</ul>
     * This means that only the "folder" root folder is omitted.
     *
     * @param forwardRequest The {@link ForwardRequest} containing the parameters for the forward operation.
     * @throws ItemRecoveryManagementException if a {@link ItemRecoveryManagementException} occurs.
     */
    void forward(final ForwardRequest forwardRequest) throws ItemRecoveryManagementException;

    /**
     * Downloads the contents of the given paths in the filesystem as a zip or single file.
     * <p>
     * The file structure is kept in the downloaded zip file. For details on the parent folder structure omission attribute see {@link #forward(ForwardRequest)}
     *
     * @param downloadRequest The {@link DownloadRequest} containing the parameters for the download operation.
     * @return The {@link File} that have been successfully downloaded and which can be streamed to the client.
     * @throws ItemRecoveryManagementException if a {@link ItemRecoveryManagementException} occurs.
     */
    File download(final DownloadRequest downloadRequest) throws ItemRecoveryManagementException;

    /**
     * Recovers the target NAS filesystem files/folders to the source filesystem where it was backed up from.
     * <p>
     * The filesystem structure is kept for recovery.
     *
     * @param recoveryRequest The {@link NasRecoveryRequest} containing the parameters for the recovery operation.
     * @throws ItemRecoveryManagementException if a {@link ItemRecoveryManagementException} occurs.
     */
    void recover(final NasRecoveryRequest recoveryRequest) throws ItemRecoveryManagementException, RtsItemRecoveryServiceException;

    /**
     * Close currently active FLR session
     *
     * @param sessionId id of the session to remove
     * @param force     if true, will close the session even if it is not finished (for eg. download in progress)
     * @throws ItemRecoveryManagementException
     */
    void closeSession(String sessionId, boolean force) throws ItemRecoveryManagementException;
}
