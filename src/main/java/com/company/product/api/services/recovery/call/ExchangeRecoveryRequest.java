/*
 * Adds Exchange target and export fields to the inherited ones, with chained setters. The
 * generated toString calls the superclass toString, so the inherited fields print too.
 */
package com.company.product.api.services.recovery.call;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Recovers Exchange mailboxes, folders and items of an agent session: to their mailbox, to another
 * database and mailbox, or exported to a folder.
 */
@Getter
@Setter
@ToString(callSuper = true)
@Accessors(chain = true)
public class ExchangeRecoveryRequest extends CommonRecoveryRequest {
    private String localPath;
    private String targetDatabase;
    private String targetMailbox;
    private String mailboxName;
    /**
     * No default list is assigned, so this stays null until set.
     */
    private List<String> selectedItemNames;
}
