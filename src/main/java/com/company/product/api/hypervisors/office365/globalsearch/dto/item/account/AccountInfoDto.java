/*
 * Carries one Office 365 tenant's search result as a bean with chained setters. The four name
 * lists are stored as passed and not copied, so later changes to a caller's list show through
 * here.
 */
package com.company.product.api.hypervisors.office365.globalsearch.dto.item.account;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A protected Office 365 tenant: its name, total size (bytes) and the names of its mailboxes,
 * OneDrives, teams and top-level SharePoint sites.
 */
@Getter
@Setter
@Accessors(chain = true)
public class AccountInfoDto {
    private String name;
    private Long size;
    private List<String> mailboxes;
    private List<String> oneDrives;
    private List<String> teams;
    private List<String> sharePoints;
}
