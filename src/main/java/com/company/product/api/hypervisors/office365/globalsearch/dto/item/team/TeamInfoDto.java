package com.company.product.api.hypervisors.office365.globalsearch.dto.item.team;

public class TeamInfoDto {
}
