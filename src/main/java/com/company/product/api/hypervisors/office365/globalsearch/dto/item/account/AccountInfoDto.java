package com.company.product.api.hypervisors.office365.globalsearch.dto.item.account;

public class AccountInfoDto {
}
