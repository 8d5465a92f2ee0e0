/*
 * Carries the settings of one Active Directory item recovery request as a mutable bean whose
 * setters each return the instance, so calls can be chained. The constructor fills it from an
 * MsAdItemRecoveryRequest. It copies strings, the item list, the credential and the DIT flag
 * directly, and turns the recovery type, overwrite behaviour, location and user-password values
 * into this class's nested enums through DtoHelperService.convertTo. MsAdRecoveryStartedEvent
 * carries an instance of it.
 */
package com.company.product.services.rts.msad.core.dto;

import com.company.product.api.services.credential.dto.CredentialDto;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.rts.msad.core.call.MsAdItemRecoveryRequest;

import java.util.List;

public class MsAdRecoveryRequestDto {
	public static enum RECOVERY_TYPE {ORIGINAL, CUSTOM, EXPORT};
	public static enum OVERWRITE_BEHAVIOUR {RENAME, SKIP, OVERWRITE};
	public static enum LOCATION {LOCAL, CIFS};
	public static enum USER_PASSWORD {ORIGINAL, DISABLED, CHANGE};

	private String sessionUuid;
	private RECOVERY_TYPE recoveryType;
	private OVERWRITE_BEHAVIOUR overwriteBehaviour;
	private LOCATION location;
	private List<String> items;
	private CredentialDto credentialDto;
	private String path;
	private String databasePath;
	private USER_PASSWORD userPassword;
	private boolean isDitRecovery;
	private boolean stopADInstance;

	/**
	 * The whole copy is one chained expression because each setter returns this. A null
	 * recoveryRequest throws NullPointerException at the first getter, before any field is set.
	 */
	public MsAdRecoveryRequestDto(MsAdItemRecoveryRequest recoveryRequest) {
		setSessionUuid(recoveryRequest.getSessionUuid())
			.setRecoveryType(DtoHelperService.convertTo(RECOVERY_TYPE.class, recoveryRequest.getRecoveryType()))
			.setOverwriteBehaviour(DtoHelperService.convertTo(OVERWRITE_BEHAVIOUR.class, recoveryRequest.getOverwriteBehaviour()))
			.setLocation(DtoHelperService.convertTo(LOCATION.class, recoveryRequest.getLocation()))
			.setItems(recoveryRequest.getItems())
			.setCredentialDto(recoveryRequest.getCredentialDto())
			.setPath(recoveryRequest.getPath())
			.setDatabasePath(recoveryRequest.getDatabasePath())
			.setUserPassword(DtoHelperService.convertTo(USER_PASSWORD.class, recoveryRequest.getUserPassword()))
			.setDitRecovery(recoveryRequest.isDitRecovery());
	}

	public String getSessionUuid() {
		return sessionUuid;
	}
	public MsAdRecoveryRequestDto setSessionUuid(String sessionUuid) {
		this.sessionUuid = sessionUuid;
		return this;
	}
	public RECOVERY_TYPE getRecoveryType() {
		return recoveryType;
	}
	public MsAdRecoveryRequestDto setRecoveryType(RECOVERY_TYPE recoveryType) {
		this.recoveryType = recoveryType;
		return this;
	}
	public OVERWRITE_BEHAVIOUR getOverwriteBehaviour() {
		return overwriteBehaviour;
	}
	public MsAdRecoveryRequestDto setOverwriteBehaviour(OVERWRITE_BEHAVIOUR overwriteBehaviour) {
		this.overwriteBehaviour = overwriteBehaviour;
		return this;
	}
	public LOCATION getLocation() {
		return location;
	}
	public MsAdRecoveryRequestDto setLocation(LOCATION location) {
		this.location = location;
		return this;
	}
	public List<String> getItems() {
		return items;
	}
	/**
	 * Stores the list reference as given, so later changes to the caller's list are visible
	 * through getItems.
	 */
	public MsAdRecoveryRequestDto setItems(List<String> items) {
		this.items = items;
		return this;
	}
	public CredentialDto getCredentialDto() {
		return credentialDto;
	}
	public MsAdRecoveryRequestDto setCredentialDto(CredentialDto credentialDto) {
		this.credentialDto = credentialDto;
		return this;
	}
	public String getPath() {
		return path;
	}
	public MsAdRecoveryRequestDto setPath(String path) {
		this.path = path;
		return this;
	}
	public String getDatabasePath() {
		return databasePath;
	}
	public MsAdRecoveryRequestDto setDatabasePath(String databasePath) {
		this.databasePath = databasePath;
		return this;
	}
	public USER_PASSWORD getUserPassword() {
		return userPassword;
	}
	public MsAdRecoveryRequestDto setUserPassword(USER_PASSWORD userPassword) {
		this.userPassword = userPassword;
		return this;
	}

	public boolean isDitRecovery() {
		return isDitRecovery;
	}

	/**
	 * The field keeps its is prefix while this setter and its getter drop it, so the bare
	 * assignment needs no this to tell the parameter apart.
	 */
	public MsAdRecoveryRequestDto setDitRecovery(boolean ditRecovery) {
		isDitRecovery = ditRecovery;
		return this;
	}

	public boolean isStopADInstance() {
		return stopADInstance;
	}

	/**
	 * The constructor does not set this flag, so it stays false until this setter is called.
	 */
	public MsAdRecoveryRequestDto setStopADInstance(boolean stopADInstance) {
		this.stopADInstance = stopADInstance;
		return this;
	}
}
