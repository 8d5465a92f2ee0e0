/*
 * Holds one Active Directory object read from JSON (its uuid, type text, name and description) and
 * converts it to the plugin's MsAdItem. Jackson builds instances through the annotated
 * constructor, matching each JSON property by the name given in its annotation. toItem maps the
 * type text to an MsAdItem.TYPE without regard to case and passes the original text along
 * unchanged.
 */
package com.company.product.services.rts.msad.core.model;

import com.company.product.api.plugin.features.olr.msad.model.MsAdItem;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class MsAdItemInfo {
	private String uuid;
	private String typeText;
	private String name;
	private String description;

	@JsonCreator
	public MsAdItemInfo(
		@JsonProperty("uuid") String uuid,
		@JsonProperty("typeText") String typeText,
		@JsonProperty("name") String name,
		@JsonProperty("description") String description) {
		super();
		this.uuid = uuid;
		this.typeText = typeText;
		this.name = name;
		this.description = description;
	}


	public String getUuid() {
		return uuid;
	}
	public void setUuid(String uuid) {
		this.uuid = uuid;
	}
	public String getTypeText() {
		return typeText;
	}
	public void setTypeText(String typeText) {
		this.typeText = typeText;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}


	public MsAdItem toItem() {
		MsAdItem.TYPE type;
		// Lowercasing makes the match case-insensitive: "organizationalUnit" becomes
		// "organizationalunit" and maps to OU. A null typeText throws NullPointerException here.
		switch(typeText.toLowerCase()) {
		case "domaindns":
			type = MsAdItem.TYPE.DOMAIN;
			break;
		case "user":
			type = MsAdItem.TYPE.USER;
			break;
		case "group":
			type = MsAdItem.TYPE.GROUP;
			break;
		case "computer":
			type = MsAdItem.TYPE.COMPUTER;
			break;
		case "printqueue":
			type = MsAdItem.TYPE.PRINTER;
			break;
		case "contact":
			type = MsAdItem.TYPE.CONTACT;
			break;
		case "organizationalunit":
			type = MsAdItem.TYPE.OU;
			break;
		case "volume":
			type = MsAdItem.TYPE.SHARED_FOLDER;
			break;

		case "sitescontainer":
			type = MsAdItem.TYPE.SITE_CONTAINER;
			break;
		case "site":
			type = MsAdItem.TYPE.SITE;
			break;
		case "sitelink":
			type = MsAdItem.TYPE.SITE_LINK;
			break;

		case "subnetcontainer":
			type = MsAdItem.TYPE.SUBNET_CONTAINER;
			break;
		case "subnet":
			type = MsAdItem.TYPE.SUBNET_CONTAINER;
			break;
		// unknown types and generic containers are treated as containers
		case "container":
		case "configuration":
		case "dmd":
		default:
			type = MsAdItem.TYPE.EX_CONTAINER;
			break;
		}
		// typeText goes in as given, not lowercased, so the original spelling is kept beside the
		// mapped type.
		return new MsAdItem(uuid, type, typeText, name, description);
	}

}
