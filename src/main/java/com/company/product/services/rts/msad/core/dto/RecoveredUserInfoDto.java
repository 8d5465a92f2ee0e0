/*
 * Pairs a report header with the list of recovered Active Directory users; both are plain
 * properties that start as null and store the references they are given.
 */
package com.company.product.services.rts.msad.core.dto;

import com.company.product.services.reporting.core.dto.HeaderInfoDto;
import com.company.product.services.rts.msad.core.model.MsAdUserInfo;

import java.util.List;

public class RecoveredUserInfoDto {
	private HeaderInfoDto headerInfo;
	private List<MsAdUserInfo> userList;

	public HeaderInfoDto getHeaderInfo() {
		return headerInfo;
	}

	public void setHeaderInfo(HeaderInfoDto headerInfo) {
		this.headerInfo = headerInfo;
	}

	public List<MsAdUserInfo> getUserList() {
		return userList;
	}

	public void setUserList(List<MsAdUserInfo> userList) {
		this.userList = userList;
	}
}
