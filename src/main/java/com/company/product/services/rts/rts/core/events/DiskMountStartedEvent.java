/*
 * Marks the start of a disk mount recovery. It bundles the agent session, disk mount session and
 * operation uuids with the session, agent session and disk mount request DTOs and the backup
 * object name. The constructor stores all seven values and sets a fixed title key and a
 * description key whose argument is the backup object name. Each value has a getter, and none has
 * a setter.
 */
package com.company.product.services.rts.rts.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.flr.core.events.dto.SessionRequestDto;
import com.company.product.services.rts.rts.core.events.dto.AgentSessionRequestDto;
import com.company.product.services.rts.rts.core.events.dto.DiskMountRequestDto;

@EventObject(uuid = "8A9E9ED9639784DE016397C00DE00001", id = "rts.disk.mount.started", isTransient = false,
      supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR })
public class DiskMountStartedEvent extends AbstractEvent {

   private String agentSessionUuid;
   private String diskMountSessionUuid;
   private String operationUuid;
   // The request objects are held by reference as passed in, so the getters return those same
   // objects, and changes the caller makes to them show through.
   private SessionRequestDto sessionRequest;
   private AgentSessionRequestDto agentSessionRequestDto;
   private DiskMountRequestDto diskMountRequestDto;
   private String backupObjectName;

   public DiskMountStartedEvent(String agentSessionUuid, String diskMountSessionUuid, String operationUuid,
         SessionRequestDto sessionRequest, AgentSessionRequestDto agentSessionRequestDto,
         DiskMountRequestDto diskMountRequestDto, String backupObjectName) {
      this.agentSessionUuid = agentSessionUuid;
      this.diskMountSessionUuid = diskMountSessionUuid;
      this.operationUuid = operationUuid;
      this.sessionRequest = sessionRequest;
      this.agentSessionRequestDto = agentSessionRequestDto;
      this.diskMountRequestDto = diskMountRequestDto;
      this.backupObjectName = backupObjectName;
      setL7Title("activity.recovery.disk.mount.started.title");
      // The description is built once, from the constructor argument. The same name is also kept
      // in a field, so getBackupObjectName returns it.
      setL7Description("activity.recovery.disk.mount.started.text", backupObjectName);
   }

   public String getAgentSessionUuid() {
      return agentSessionUuid;
   }

   public String getDiskMountSessionUuid() {
      return diskMountSessionUuid;
   }

   public String getOperationUuid() {
      return operationUuid;
   }

   public SessionRequestDto getSessionRequest() {
      return sessionRequest;
   }

   public AgentSessionRequestDto getAgentSessionRequestDto() {
      return agentSessionRequestDto;
   }

   public DiskMountRequestDto getDiskMountRequestDto() {
      return diskMountRequestDto;
   }

   public String getBackupObjectName() {
      return backupObjectName;
   }
}
