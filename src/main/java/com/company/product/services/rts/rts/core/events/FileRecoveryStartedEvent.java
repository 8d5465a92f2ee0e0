/*
 * Marks the start of a file recovery. It carries the agent session, virtual mount session and
 * operation uuids, the session and agent session request DTOs, the file recovery request DTO and
 * the backup object name. The constructor sets a fixed title key and a description key with the
 * backup object name as argument. Every value has a getter and a setter, and the setters change
 * only the field, never the title or description.
 */
package com.company.product.services.rts.rts.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.flr.core.events.dto.SessionRequestDto;
import com.company.product.services.rts.rts.core.events.dto.AgentSessionRequestDto;
import com.company.product.services.rts.rts.core.events.dto.FileRecoveryRequestDto;

@EventObject(uuid = "2C90942C5EE248F8015EE248F8E40000", id = "rts.file.recovery.started", isTransient = false,
      supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR })
public class FileRecoveryStartedEvent extends AbstractEvent {

   private String agentSessionUuid;
   private String virtualMountSessionUuid;
   private String operationUuid;
   private SessionRequestDto sessionRequest;
   private AgentSessionRequestDto agentSessionRequestDto;
   private FileRecoveryRequestDto fileRecovery;
   // Declared protected, unlike the other fields, so subclasses can read or assign it directly
   // without going through setBackupObjectName.
   protected String backupObjectName;

   public FileRecoveryStartedEvent(String agentSessionUuid, String virtualMountSessionUuid, String operationUuid, SessionRequestDto sessionRequest,
         AgentSessionRequestDto agentSessionRequestDto, FileRecoveryRequestDto fileRecovery, String backupObjectName) {
      this.agentSessionUuid = agentSessionUuid;
      this.virtualMountSessionUuid = virtualMountSessionUuid;
      this.operationUuid = operationUuid;
      this.sessionRequest = sessionRequest;
      this.agentSessionRequestDto = agentSessionRequestDto;
      this.fileRecovery = fileRecovery;
      // The title and description are set before the field assignment below. The description uses
      // the constructor parameter, so this order does not change its argument.
      setL7Title("activity.recovery.file.started.title");
      setL7Description("activity.recovery.file.started.text", backupObjectName);
      this.backupObjectName = backupObjectName;
   }

   public String getAgentSessionUuid() {
      return agentSessionUuid;
   }

   // Setters here replace a single field. The title and description built in the constructor stay
   // as they were.
   public void setAgentSessionUuid(String agentSessionUuid) {
      this.agentSessionUuid = agentSessionUuid;
   }

   public String getVirtualMountSessionUuid() {
      return virtualMountSessionUuid;
   }

   public void setVirtualMountSessionUuid(String virtualMountSessionUuid) {
      this.virtualMountSessionUuid = virtualMountSessionUuid;
   }

   public String getOperationUuid() {
      return operationUuid;
   }

   public void setOperationUuid(String operationUuid) {
      this.operationUuid = operationUuid;
   }

   public SessionRequestDto getSessionRequest() {
      return sessionRequest;
   }

   public void setSessionRequest(SessionRequestDto sessionRequest) {
      this.sessionRequest = sessionRequest;
   }

   // Returns the stored file recovery request by reference, the same object the constructor or
   // setFileRecovery received.
   public FileRecoveryRequestDto getFileRecovery() {
      return fileRecovery;
   }

   public void setFileRecovery(FileRecoveryRequestDto fileRecovery) {
      this.fileRecovery = fileRecovery;
   }

   public AgentSessionRequestDto getAgentSessionRequestDto() {
      return agentSessionRequestDto;
   }

   public void setAgentSessionRequestDto(AgentSessionRequestDto agentSessionRequestDto) {
      this.agentSessionRequestDto = agentSessionRequestDto;
   }

   public String getBackupObjectName() {
      return backupObjectName;
   }

   // Changing the name later updates only the field; the description still shows the name passed
   // to the constructor.
   public void setBackupObjectName(String backupObjectName) {
      this.backupObjectName = backupObjectName;
   }
}
