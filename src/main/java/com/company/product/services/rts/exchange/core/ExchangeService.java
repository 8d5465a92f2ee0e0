/*
 * Operations for browsing and recovering Exchange data on an agent: listing databases, mailboxes
 * and target mailboxes, paging folders and items, downloading, recovering, clearing temporary
 * data, and fetching extended details for an item. Listing calls take an agent or virtual mount
 * session context plus either an EDB path or an ExchangeDto with the search parameters.
 */
package com.company.product.services.rts.exchange.core;

import com.company.product.api.plugin.features.olr.exchange.model.ExchangeItem;
import com.company.product.api.plugin.features.olr.exchange.model.Folder;
import com.company.product.api.services.recovery.ItemRecoveryManagementException;
import com.company.product.api.services.recovery.call.DownloadRequest;
import com.company.product.api.services.recovery.call.ExchangeRecoveryRequest;
import com.company.product.services.rts.rts.core.model.AgentSessionContext;
import com.company.product.services.rts.rts.core.model.VirtualMountSessionContext;
import com.company.product.services.rts.rts.core.operations.ItemListDescriptor;

import java.io.File;
import java.util.List;

public interface ExchangeService {

    List<Folder> getDatabases(AgentSessionContext context);

    List<Folder> getMailboxes(AgentSessionContext context, String edbPath, String token);

    /**
     * Convenience form that searches without a token by passing null.
     */
    default List<Folder> getMailboxes(AgentSessionContext context, String edbPath) {
        return getMailboxes(context, edbPath, null);
    }

    List<Folder> getTargetMailboxes(AgentSessionContext context, String email);

    ItemListDescriptor<? extends ExchangeItem> getFolderListDescriptor(AgentSessionContext context, ExchangeDto searchDto);

    /**
     * The searchers call this with start 0 and the mount request's token as the search condition.
     */
    ItemListDescriptor<? extends ExchangeItem> getItemListDescriptor(
            VirtualMountSessionContext context, String edbPath, Integer start, Integer limit, String searchCondition);

    ItemListDescriptor<? extends ExchangeItem> getItemListDescriptor(AgentSessionContext context, ExchangeDto searchDto);

    File download(DownloadRequest request) throws ItemRecoveryManagementException;

    void clearTempRecoveringData(String destinationFolder);

    String recover(ExchangeRecoveryRequest request);

    String getExtendedInfo(String id, String type);
}
