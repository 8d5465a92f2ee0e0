/*
 * Reads a mailbox's folder tree through the Graph service, then reconciles it with the
 * ExchangeFolder records kept for that mailbox. run gathers every folder before touching any
 * record, then passes the flat list and one shared timestamp to storeFolders inside gr.write.
 * collectFolders puts each parent ahead of its children, and storeFolders depends on that order to
 * link each folder to a parent it has already saved. If reading fails, markAs updates only the
 * mailbox's condition and leaves its folder records as they were.
 */
package com.company.product.hypervisors.office365.discovery.core.operations;

import com.company.product.hypervisors.office365.discovery.core.call.RefreshExchangeMailboxRequest;
import com.company.product.hypervisors.office365.discovery.core.exception.Office365DiscoveryServiceException;
import com.company.product.hypervisors.office365.discovery.core.model.ExchangeFolder;
import com.company.product.hypervisors.office365.discovery.core.model.ExchangeMailbox;
import com.company.product.hypervisors.office365.util.Office365Utils;
import com.company.product.libs.office365.services.graph.service.ExchangeGraphService;
import com.company.product.libs.office365.services.graph.service.LoggerInfo;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.settings.core.GlobalSettingsService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;
import com.microsoft.graph.models.extensions.MailFolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Refreshes a single mailbox and its folder tree. A mailbox that cannot be read is marked
 * NOT_FOUND when the service says it is gone and INACCESSIBLE otherwise; folders it no longer has
 * are marked NOT_FOUND.
 */
@Component("Office365RefreshExchangeMailboxOperation")
public class RefreshExchangeMailboxOperation extends AbstractOffice365DiscoveryOperation {

    @Autowired
    @Qualifier("AlerterDump")
    private Alerter alerterDump;

    public void run(RefreshExchangeMailboxRequest request) throws Office365DiscoveryServiceException {
        try {
            ExchangeMailbox mailbox = gr.reattach(request.getExchangeMailbox());
            LoggerInfo loggerInfo = new LoggerInfo(alerter.getLogger(), alerterDump.getLogger(), alerter.getExceptionLogger(),
                    GlobalSettingsService.isDebugMode());
            List<MailFolder> folders = new ArrayList<>();
            // Failures from creating the service and from reading folders are both caught by the
            // inner catch, which resolves a condition from them.
            try (ExchangeGraphService service = Office365Utils.createExchangeService(gr, mailbox, loggerInfo)) {
                // Group mailboxes hold conversations, not folders.
                if (mailbox.getMailboxType() != ExchangeMailbox.MAILBOX_TYPE.GROUP) {
                    collectFolders(service, mailbox.getGuid(), service.getMailFolders(mailbox.getGuid()), folders, request);
                }
            } catch (Throwable t) {
                alerter.error(t);
                markAs(mailbox, Office365Utils.resolveCondition(t));
                // Returning here skips storeFolders, so existing folder records keep their earlier
                // names, parents and conditions.
                return;
            }
            DateTime timestamp = DatetimeUtils.getCurrentDatetime();
            gr.write(() -> storeFolders(gr.reattach(mailbox), folders, timestamp));
        } catch (Throwable t) {
            // Failures from markAs or from the write are also wrapped here, because they propagate
            // out of the inner block.
            throw new Office365DiscoveryServiceException(t);
        }
    }

    /**
     * The folders depth first, each before its subfolders.
     */
    private void collectFolders(ExchangeGraphService service, String userId, List<MailFolder> level, List<MailFolder> result,
            RefreshExchangeMailboxRequest request) {
        for (MailFolder folder : level) {
            // The stop flag is checked before each folder at every depth. Once it is set, each
            // level returns in turn, leaving a partial list. storeFolders then marks every folder
            // that was not reached NOT_FOUND.
            if (request.getStopListener() != null && request.getStopListener().isStopped()) {
                return;
            }
            result.add(folder);
            // A null childFolderCount is treated as having no children, so no child request is
            // made.
            if (folder.childFolderCount != null && folder.childFolderCount > 0) {
                collectFolders(service, userId, service.getChildFolders(userId, folder.id), result, request);
            }
        }
    }

    private void storeFolders(ExchangeMailbox mailbox, List<MailFolder> folders, DateTime timestamp) {
        Map<String, ExchangeFolder> stored = new HashMap<>();
        for (ExchangeFolder folder : gr.getMultipleByAttribute(ExchangeFolder.class, null, "mailbox", mailbox)) {
            stored.put(folder.getGuid(), folder);
        }
        Map<String, ExchangeFolder> seen = new HashMap<>();
        for (MailFolder mailFolder : folders) {
            // Each matched record is removed from the map, so whatever is left after the loop is a
            // folder the service no longer returned.
            ExchangeFolder folder = stored.remove(mailFolder.id);
            if (folder == null) {
                folder = new ExchangeFolder().setGuid(mailFolder.id).setUuid(mailFolder.id).setMailbox(mailbox).setAdded(timestamp);
            }
            // The parent is resolved from folders saved earlier in this pass. For example, if
            // Inbox (id A) comes before its child B, whose parentFolderId is A, then B is linked
            // to A's saved record. A top-level folder, whose parent is not in the list, gets a
            // null parent.
            folder.setName(mailFolder.displayName).setParentFolder(seen.get(mailFolder.parentFolderId)).setUpdated(timestamp);
            folder.setCondition(Hierarchical.CONDITION.NORMAL);
            // The map keeps what gr.save returns, so children are linked to that object.
            seen.put(mailFolder.id, gr.save(folder));
        }
        // Missing folders keep their name and parent link. Only their timestamp and condition
        // change.
        for (ExchangeFolder missing : stored.values()) {
            missing.setUpdated(timestamp);
            missing.setCondition(Hierarchical.CONDITION.NOT_FOUND);
            gr.save(missing);
        }
        // The mailbox becomes NORMAL even when a stop cut the folder walk short.
        mailbox.setUpdated(timestamp);
        mailbox.setCondition(Hierarchical.CONDITION.NORMAL);
        gr.save(mailbox);
    }

    private void markAs(ExchangeMailbox mailbox, Hierarchical.CONDITION condition) throws Exception {
        gr.write(() -> {
            ExchangeMailbox local = gr.reattach(mailbox);
            local.setUpdated(DatetimeUtils.getCurrentDatetime()).setCondition(condition);
        });
    }
}
