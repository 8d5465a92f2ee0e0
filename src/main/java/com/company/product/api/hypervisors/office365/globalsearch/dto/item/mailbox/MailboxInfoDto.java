package com.company.product.api.hypervisors.office365.globalsearch.dto.item.mailbox;

public class MailboxInfoDto {
}
