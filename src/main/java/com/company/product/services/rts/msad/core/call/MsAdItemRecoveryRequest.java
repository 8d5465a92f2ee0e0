/*
 * Gathers every setting for an item recovery: the item ids, recovery type, overwrite behaviour,
 * location, user-password mode, credentials, two paths, two flags and an output stream. The four
 * nested enums fix the allowed choices, while paths and item ids stay free-form strings. All
 * setters return this for chaining, and nothing is validated or defaulted here, so code that reads
 * the request must handle null fields.
 */
package com.company.product.services.rts.msad.core.call;

import com.company.product.api.plugin.features.itemrestore.call.RecoveryRequest;
import com.company.product.api.services.credential.dto.CredentialDto;

import java.io.OutputStream;
import java.util.List;

public class MsAdItemRecoveryRequest extends RecoveryRequest {
    private String sessionUuid;
    /**
     * The enum fields stay null until their setters run; no default choice is applied.
     */
    private RECOVERY_TYPE recoveryType;
    private OVERWRITE_BEHAVIOUR overwriteBehaviour;
    private LOCATION location;
    private List<String> items;
    private CredentialDto credentialDto;
    private String path;
    private String databasePath;
    private USER_PASSWORD userPassword;
    /**
     * isDitRecovery and stopADInstance are primitives, so they read false unless set.
     */
    private boolean isDitRecovery;
    private boolean stopADInstance;
    /**
     * A stream supplied by the caller; toString leaves it out.
     */
    private OutputStream stream;

    /**
     * RECOVERY_TYPE, OVERWRITE_BEHAVIOUR, LOCATION and USER_PASSWORD are plain constant sets with
     * no fields; renaming a constant changes its name() and what toString prints.
     */
    public enum RECOVERY_TYPE {
        ORIGINAL,
        CUSTOM,
        EXPORT
    }

    public enum OVERWRITE_BEHAVIOUR{
        RENAME,
        SKIP,
        OVERWRITE
    }

    public enum LOCATION{
        LOCAL,
        CIFS
    }

    public enum USER_PASSWORD{
        ORIGINAL,
        DISABLED,
        CHANGE
    }

    public String getSessionUuid() {
        return sessionUuid;
    }

    public MsAdItemRecoveryRequest setSessionUuid(String sessionUuid) {
        this.sessionUuid = sessionUuid;
        return this;
    }

    public RECOVERY_TYPE getRecoveryType() {
        return recoveryType;
    }

    public MsAdItemRecoveryRequest setRecoveryType(RECOVERY_TYPE recoveryType) {
        this.recoveryType = recoveryType;
        return this;
    }

    public OVERWRITE_BEHAVIOUR getOverwriteBehaviour() {
        return overwriteBehaviour;
    }

    public MsAdItemRecoveryRequest setOverwriteBehaviour(OVERWRITE_BEHAVIOUR overwriteBehaviour) {
        this.overwriteBehaviour = overwriteBehaviour;
        return this;
    }

    public LOCATION getLocation() {
        return location;
    }

    public MsAdItemRecoveryRequest setLocation(LOCATION location) {
        this.location = location;
        return this;
    }

    public List<String> getItems() {
        return items;
    }

    /**
     * Keeps the caller's list object itself, so later changes to that list show through getItems.
     */
    public MsAdItemRecoveryRequest setItems(List<String> items) {
        this.items = items;
        return this;
    }

    public CredentialDto getCredentialDto() {
        return credentialDto;
    }

    public MsAdItemRecoveryRequest setCredentialDto(CredentialDto credentialDto) {
        this.credentialDto = credentialDto;
        return this;
    }

    public String getPath() {
        return path;
    }

    public MsAdItemRecoveryRequest setPath(String path) {
        this.path = path;
        return this;
    }

    public String getDatabasePath() {
        return databasePath;
    }

    public MsAdItemRecoveryRequest setDatabasePath(String databasePath) {
        this.databasePath = databasePath;
        return this;
    }

    public USER_PASSWORD getUserPassword() {
        return userPassword;
    }

    public MsAdItemRecoveryRequest setUserPassword(USER_PASSWORD userPassword) {
        this.userPassword = userPassword;
        return this;
    }

    public OutputStream getStream() {
        return stream;
    }

    public MsAdItemRecoveryRequest setStream(OutputStream stream) {
        this.stream = stream;
        return this;
    }

    public boolean isDitRecovery() {
        return isDitRecovery;
    }

    public MsAdItemRecoveryRequest setDitRecovery(boolean isDitRecovery) {
        this.isDitRecovery = isDitRecovery;
        return this;
    }

    public boolean isStopADInstance() {
        return stopADInstance;
    }

    public MsAdItemRecoveryRequest setStopADInstance(boolean stopADInstance) {
        this.stopADInstance = stopADInstance;
        return this;
    }

    /**
     * Prints every field except stream as key=value pairs, with the string fields in single
     * quotes. For example, a request with session abc and type EXPORT starts
     * MsAdItemRecoveryRequest{sessionUuid='abc', recoveryType=EXPORT, and an unset path prints as
     * path='null'.
     */
    @Override
    public String toString() {
        return "MsAdItemRecoveryRequest{" +
                "sessionUuid='" + sessionUuid + '\'' +
                ", recoveryType=" + recoveryType +
                ", overwriteBehaviour=" + overwriteBehaviour +
                ", location=" + location +
                ", items=" + items +
                ", credentialDto=" + credentialDto +
                ", path='" + path + '\'' +
                ", databasePath='" + databasePath + '\'' +
                ", userPassword=" + userPassword +
                ", isDitRecovery=" + isDitRecovery +
                ", stopADInstance=" + stopADInstance +
                '}';
    }
}
