/*
 * Marks the start of an Exchange recovery. It carries the agent session, virtual mount session and
 * operation uuids with the session, agent session and Exchange recovery request DTOs. The
 * constructor sets a fixed title key and a description key that takes the backup object name, but
 * no field keeps that name. Every stored value has a getter and a setter, and the setters change
 * only their field.
 */
package com.company.product.services.rts.rts.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.flr.core.events.dto.SessionRequestDto;
import com.company.product.services.rts.rts.core.events.dto.AgentSessionRequestDto;
import com.company.product.services.rts.rts.core.events.dto.ExchangeRecoveryRequestDto;

@EventObject(uuid = "8A9E9ED760BBF2D00160BBF47BC80003", id = "rts.exchange.recovery.started", isTransient = false,
      supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR })
public class ExchangeRecoveryStartedEvent extends AbstractEvent {

   private String agentSessionUuid;
   private String virtualMountSessionUuid;
   private String operationUuid;
   private SessionRequestDto sessionRequest;
   private AgentSessionRequestDto agentSessionRequestDto;
   private ExchangeRecoveryRequestDto recoveryRequestDto;

   // backupObjectName is used only as the description argument and is not stored, so it cannot be
   // read back from this event.
   public ExchangeRecoveryStartedEvent(String agentSessionUuid, String virtualMountSessionUuid, String operationUuid, SessionRequestDto sessionRequest,
         AgentSessionRequestDto agentSessionRequestDto, ExchangeRecoveryRequestDto recoveryRequestDto, String backupObjectName) {
      this.agentSessionUuid = agentSessionUuid;
      this.virtualMountSessionUuid = virtualMountSessionUuid;
      this.operationUuid = operationUuid;
      this.sessionRequest = sessionRequest;
      this.agentSessionRequestDto = agentSessionRequestDto;
      this.recoveryRequestDto = recoveryRequestDto;
      setL7Title("activity.recovery.exchange.started.title");
      setL7Description("activity.recovery.exchange.started.text", backupObjectName);
   }

   public String getAgentSessionUuid() {
      return agentSessionUuid;
   }

   // Setters replace the stored value only. Nothing rebuilds the title or description afterwards,
   // so those keep the values set in the constructor.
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

   // The session request and the DTOs are held by reference, so a getter returns the very object
   // the constructor or a setter received.
   public void setSessionRequest(SessionRequestDto sessionRequest) {
      this.sessionRequest = sessionRequest;
   }

   public AgentSessionRequestDto getAgentSessionRequestDto() {
      return agentSessionRequestDto;
   }

   public void setAgentSessionRequestDto(AgentSessionRequestDto agentSessionRequestDto) {
      this.agentSessionRequestDto = agentSessionRequestDto;
   }

   public ExchangeRecoveryRequestDto getRecoveryRequestDto() {
      return recoveryRequestDto;
   }

   // Swaps the Exchange request DTO reference without touching the title, the description or any
   // other field.
   public void setRecoveryRequestDto(ExchangeRecoveryRequestDto recoveryRequestDto) {
      this.recoveryRequestDto = recoveryRequestDto;
   }
}
