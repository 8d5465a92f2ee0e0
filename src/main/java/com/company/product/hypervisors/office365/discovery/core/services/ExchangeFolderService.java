/*
 * Deletes all stored folders of a set of mailboxes in one removal. The folders are ordered so that
 * nested folders come before the folders that hold them.
 */
package com.company.product.hypervisors.office365.discovery.core.services;

import com.company.product.hypervisors.office365.discovery.core.model.ExchangeFolder;
import com.company.product.hypervisors.office365.discovery.core.model.ExchangeMailbox;
import com.company.product.services.core.dao.GenericResolver;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Removal of the stored folders of mailboxes.
 */
@Service
public class ExchangeFolderService {

    @Autowired
    private GenericResolver gr;

    /**
     * Subfolders go before the folders they are in.
     */
    public void removeByMailboxes(List<ExchangeMailbox> mailboxes) {
        // An empty list skips both the lookup and the removal.
        if (mailboxes.isEmpty()) {
            return;
        }
        List<ExchangeFolder> folders = gr.getMultipleByAttribute(ExchangeFolder.class, null, "mailbox", mailboxes);
        // The deepest folders go first: Inbox (0), Inbox/A (1) and Inbox/A/B (2) are removed as B,
        // then A, then Inbox.
        folders.sort((a, b) -> Integer.compare(depth(b), depth(a)));
        gr.remove(folders);
    }

    /**
     * Counts the parent links up to a top folder, so a folder with no parent has depth 0.
     */
    private static int depth(ExchangeFolder folder) {
        int depth = 0;
        for (ExchangeFolder parent = folder.getParentFolder(); parent != null; parent = parent.getParentFolder()) {
            depth++;
        }
        return depth;
    }
}
