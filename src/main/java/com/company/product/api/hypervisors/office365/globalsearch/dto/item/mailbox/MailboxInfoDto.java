/*
 * Holds a mailbox search result. Lombok's chained setters return this, so one expression can fill
 * both fields.
 */
package com.company.product.api.hypervisors.office365.globalsearch.dto.item.mailbox;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A protected Exchange mailbox: its name and size (bytes).
 */
@Getter
@Setter
@Accessors(chain = true)
public class MailboxInfoDto {
    private String name;
    private Long size;
}
