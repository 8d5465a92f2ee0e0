/*
 * Builds the service-side form of an Exchange recovery request from the API call object
 * ExchangeRecoveryRequest. The constructor maps the request's four option values to this class's
 * nested enums through DtoHelperService.convertTo and assigns the other fields directly. After
 * construction, every field can be replaced through setters that return this. The exception is
 * setSelectedItemNames, which returns void and so ends a chain. The only constructor takes a
 * request, so an instance always starts from one.
 */
package com.company.product.services.rts.rts.core.events.dto;

import com.company.product.api.services.credential.dto.CredentialDto;
import com.company.product.api.services.recovery.call.ExchangeRecoveryRequest;
import com.company.product.services.core.facade.DtoHelperService;

import java.util.List;

public class ExchangeRecoveryRequestDto {
    private RecoveryType recoveryType;
    private ExportType exportType;
    private OverwriteBehaviour overwriteBehaviour;
    private ExportLocation exportLocation;
    private String sessionUuid;
    private CredentialDto credentialDto;
    private String localPath;
    private String targetDatabase;
    private String targetMailbox;
    private String mailboxName;
    private String exportPath;
    private List<String> paths;
    private List<String> selectedItemNames;

    public enum ExportLocation {
        LOCAL, CIFS
    }

    public enum RecoveryType {
        ORIGINAL, CUSTOM, EXPORT;
    }

    public enum ExportType {
        DEFAULT_FORMAT, PST_FILE
    }

    public enum OverwriteBehaviour {
        RENAME, SKIP, OVERWRITE;
    }

    /**
     * Dereferences the request on the first line, so a null request throws NullPointerException
     * before any field is set.
     */
    public ExchangeRecoveryRequestDto(ExchangeRecoveryRequest request) {
        // Each enum field comes from passing the target enum class and the request's value to
        // DtoHelperService.convertTo. The four calls differ only in that class argument.
        this.recoveryType = DtoHelperService.convertTo(RecoveryType.class, request.getRecoveryType());
        this.exportType = DtoHelperService.convertTo(ExportType.class, request.getExportType());
        this.overwriteBehaviour = DtoHelperService.convertTo(OverwriteBehaviour.class, request.getOverwriteBehaviour());
        this.exportLocation = DtoHelperService.convertTo(ExportLocation.class, request.getExportLocation());
        // From here on, values are assigned as the request getters return them, with no conversion
        // or null check.
        this.sessionUuid = request.getSessionUuid();
        // The credential object is not copied here, so this DTO and the request may hold the same
        // instance.
        this.credentialDto = request.getCredentialDto();
        this.localPath = request.getLocalPath();
        this.targetDatabase = request.getTargetDatabase();
        this.targetMailbox = request.getTargetMailbox();
        this.mailboxName = request.getMailboxName();
        this.exportPath = request.getExportPath();
        // Both lists are taken as the request returns them, without a copy made here, so they may
        // be shared with the request and changes through one could be seen through the other.
        this.paths = request.getPaths();
        this.selectedItemNames = request.getSelectedItemNames();
    }

    public RecoveryType getRecoveryType() {
        return recoveryType;
    }

    public ExchangeRecoveryRequestDto setRecoveryType(RecoveryType recoveryType) {
        this.recoveryType = recoveryType;
        return this;
    }

    public ExportType getExportType() {
        return exportType;
    }

    public ExchangeRecoveryRequestDto setExportType(ExportType exportType) {
        this.exportType = exportType;
        return this;
    }

    public OverwriteBehaviour getOverwriteBehaviour() {
        return overwriteBehaviour;
    }

    public ExchangeRecoveryRequestDto setOverwriteBehaviour(OverwriteBehaviour overwriteBehaviour) {
        this.overwriteBehaviour = overwriteBehaviour;
        return this;
    }

    public ExportLocation getExportLocation() {
        return exportLocation;
    }

    public ExchangeRecoveryRequestDto setExportLocation(ExportLocation exportLocation) {
        this.exportLocation = exportLocation;
        return this;
    }

    public String getSessionUuid() {
        return sessionUuid;
    }

    public ExchangeRecoveryRequestDto setSessionUuid(String sessionUuid) {
        this.sessionUuid = sessionUuid;
        return this;
    }

    public CredentialDto getCredentialDto() {
        return credentialDto;
    }

    public ExchangeRecoveryRequestDto setCredentialDto(CredentialDto credentialDto) {
        this.credentialDto = credentialDto;
        return this;
    }

    public String getLocalPath() {
        return localPath;
    }

    public ExchangeRecoveryRequestDto setLocalPath(String localPath) {
        this.localPath = localPath;
        return this;
    }

    public String getTargetDatabase() {
        return targetDatabase;
    }

    public ExchangeRecoveryRequestDto setTargetDatabase(String targetDatabase) {
        this.targetDatabase = targetDatabase;
        return this;
    }

    public String getTargetMailbox() {
        return targetMailbox;
    }

    public ExchangeRecoveryRequestDto setTargetMailbox(String targetMailbox) {
        this.targetMailbox = targetMailbox;
        return this;
    }

    public String getMailboxName() {
        return mailboxName;
    }

    public ExchangeRecoveryRequestDto setMailboxName(String mailboxName) {
        this.mailboxName = mailboxName;
        return this;
    }

    public String getExportPath() {
        return exportPath;
    }

    public ExchangeRecoveryRequestDto setExportPath(String exportPath) {
        this.exportPath = exportPath;
        return this;
    }

    public List<String> getPaths() {
        return paths;
    }

    public ExchangeRecoveryRequestDto setPaths(List<String> paths) {
        this.paths = paths;
        return this;
    }

    public List<String> getSelectedItemNames() {
        return selectedItemNames;
    }

    /**
     * Unlike every other setter in this class, this one returns void, so it cannot appear inside a
     * setter chain and must be called as a separate statement.
     */
    public void setSelectedItemNames(List<String> selectedItemNames) {
        this.selectedItemNames = selectedItemNames;
    }
}
