/*
 * Exposes disk-mount recovery over the remoting API, and every call requires the
 * PERMISSION_RUN_DISK_MOUNT authority. Each method first checks its arguments with ValidationUtils
 * and then delegates to RtsItemRecoveryService. The calls that run on the caller's thread wrap any
 * failure in RtsItemRecoveryException. createSession returns the session UUID and operation id
 * that the state, status and result queries take, and closeSession ends a session. mountDisks runs
 * on a background task whose failures go to the alerter rather than to the caller.
 */
package com.company.product.services.rts.rts.facade;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.plugin.features.itemrestore.call.RecoveryRequest;
import com.company.product.api.services.recovery.DiskMountRecoveryManagement;
import com.company.product.api.services.recovery.RtsItemRecoveryException;
import com.company.product.api.services.recovery.call.CreateRequestDto;
import com.company.product.api.services.recovery.call.MountDisksRequestDto;
import com.company.product.api.services.recovery.call.PrepareDisksResponse;
import com.company.product.api.services.recovery.dto.OpenSessionResultDto;
import com.company.product.api.services.recovery.dto.OperationStatusDto;
import com.company.product.api.services.recovery.dto.SessionStateDto;
import com.company.product.api.services.scanserver.dto.MalwareDetectionDto;
import com.company.product.constants.CommonConstants;
import com.company.product.constants.ResourceConstants;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.authentication.core.AuthenticationInfoService;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.flr.core.call.CloseRequest;
import com.company.product.services.flr.core.call.OpenResponse;
import com.company.product.services.flr.core.call.ProlongResponse;
import com.company.product.services.flr.core.model.ItemRecoveryOperation;
import com.company.product.services.flr.core.model.OperationStatus;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.rts.rts.core.RtsItemRecoveryService;
import com.company.product.services.rts.rts.core.call.VirtualMountRequest;
import com.company.product.services.scanserver.core.ScanServerService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.utils.ValidationUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

@Service
@RemotingApiAction( DiskMountRecoveryManagement.class )
public class DiskMountRecoveryFacade implements DiskMountRecoveryManagement
{
   /**
    * Every call here delegates to this service; the facade holds no session state of its own.
    */
   @Autowired
   private RtsItemRecoveryService rtsItemRecoveryService;
   /**
    * The only place failures of the queued mountDisks work are reported, since that work runs
    * after the remote call has returned.
    */
   @Autowired
   @Qualifier( "AlerterFlr" )
   private Alerter alerter;
   @Autowired
   private ScanServerService scanServerService;
   /**
    * Runs the mountDisks work off the calling thread, under a task name from Lang and a
    * BasicAccountInfo created when the task is queued.
    */
   @Autowired
   protected TaskExecutorService taskExecutorService;

   /**
    * Arguments are checked in order, so a null request fails before its fields are read. The type
    * and id are then combined into an inventory vid, which must name a backup or a VM.
    */
   @Override
   @RemotingApiMethod
   @Secured( "PERMISSION_RUN_DISK_MOUNT" )
   public OpenSessionResultDto createSession( CreateRequestDto request ) throws RtsItemRecoveryException
   {
      ValidationUtils.assertNotNull( request, "common.error.empty.value", "request" );
      ValidationUtils.assertNotNull( request.getHvType(), "common.error.empty.value", "request.hvType" );
      ValidationUtils.assertNotNull( request.getType(), "common.error.empty.value", "request.type" );
      ValidationUtils.assertValidId( request.getId(), "common.error.valid.id", "request.id" );
      ValidationUtils.assertValidId( request.getSpId(), "common.error.valid.id", "request.spId" );

      ResourceConstants.TYPE targetType = DtoHelperService.convertTo( ResourceConstants.TYPE.class, request.getType() );
      String targetVid = InventoryTypeService.toVid( targetType, request.getId() );
      // This check sits outside the try, so the caller receives FeatureNotSupportedException
      // itself rather than a wrapped RtsItemRecoveryException.
      if( !InventoryTypeService.isBackup( targetVid ) && !InventoryTypeService.isVm( targetVid ) )
      {
         throw new FeatureNotSupportedException( "unsupported source type " + targetVid );
      }

      try
      {
         // The user session id is read from the authentication context on the calling thread, and
         // the request is sent with async set to false.
         VirtualMountRequest virtualMountRequest = new VirtualMountRequest()
            .setHvType( DtoHelperService.convertTo( CommonConstants.HvType.class, request.getHvType() ) )
            .setUserSessionId( AuthenticationInfoService.getUserSessionId() )
            .setType( DtoHelperService.convertTo( ResourceConstants.TYPE.class, request.getType() ) )
            .setId( request.getId() )
            .setSpId( request.getSpId() )
            .setAsync( false );

         OpenResponse response = rtsItemRecoveryService.createDiskMountSession( virtualMountRequest );
         return new OpenSessionResultDto( response.getSessionUuid(), response.getOperationId() );
      }
      catch( Throwable t )
      {
         // Catching Throwable wraps every failure, errors included, from building the request or
         // from the service in the declared exception type.
         throw new RtsItemRecoveryException( t );
      }
   }

   /**
    * The cast is needed because setAsync is declared on a supertype of CloseRequest and returns
    * that type; the close is sent with async set to true.
    */
   @Override
   @RemotingApiMethod
   @Secured( "PERMISSION_RUN_DISK_MOUNT" )
   public void closeSession( String sessionUuid ) throws RtsItemRecoveryException
   {
      ValidationUtils.assertNotEmpty( sessionUuid, "common.error.empty.value", "sessionUuid" );

      try
      {
         CloseRequest request = (CloseRequest)new CloseRequest()
            .setSessionUuid( sessionUuid )
            .setAsync( true );
         rtsItemRecoveryService.closeDiskMountSession( request );
      }
      catch( Throwable t )
      {
         throw new RtsItemRecoveryException( t );
      }
   }

   /**
    * Only the three request fields are validated on the calling thread. The scan and the mount run
    * later on the queue, so this method returns before either finishes and reports no failure to
    * the caller.
    */
   @Override
   @RemotingApiMethod
   @Secured( "PERMISSION_RUN_DISK_MOUNT" )
   public void mountDisks( MountDisksRequestDto request )
   {
      ValidationUtils.assertNotEmpty( request.getAgentSession(), "common.error.empty.value", "agentSession" );
      ValidationUtils.assertNotEmpty( request.getDiskMountSession(), "common.error.empty.value", "diskMountSession" );
      ValidationUtils.assertNotEmpty( request.getSelectedDisks(), "common.error.empty.value", "selectedDisks" );

     taskExecutorService.queue( Lang.get("services.rts.recovery.task"), BasicAccountInfo.create(), factory -> {
        try
        {
           // scan the selected disks for malware first when detection is requested
           MalwareDetectionDto malwareDetectionDto = request.getMalwareDetectionDto();
           if( malwareDetectionDto != null )
           {
              // The scan gets a fresh ItemRecoveryOperation built with false and an empty
              // RecoveryRequest. If scanning throws, the mount below is skipped and the error goes
              // to the alerter.
              ItemRecoveryOperation operation = new ItemRecoveryOperation( false )
                 .setRequest( new RecoveryRequest() );
              scanServerService.scanDisks( request, operation);
           }
           rtsItemRecoveryService.mountDisks( request );
        }
        catch( Throwable t )
        {
           alerter.error( t );
        }
     } );
   }

   /**
    * Buffering is disabled for this method. It uses the service's getStateAndProlong call and
    * answers null when the response reports that the session does not exist, so callers must read
    * null as a missing session.
    */
   @Override
   @RemotingApiMethod( disableBuffering = true )
   @Secured( "PERMISSION_RUN_DISK_MOUNT" )
   public SessionStateDto getState( String sessionUuid ) throws RtsItemRecoveryException
   {
      ValidationUtils.assertNotEmpty( sessionUuid, "common.error.empty.value", "sessionUuid" );

      try
      {
         ProlongResponse response = rtsItemRecoveryService.getStateAndProlong( sessionUuid );

         if( !response.isExists() )
         {
            return null;
         }

         return new SessionStateDto( DtoHelperService.convertTo( ApiConstants.RECOVERY_SESSION_STATE.class, response.getState() ) );
      }
      catch( Throwable t )
      {
         throw new RtsItemRecoveryException( t );
      }
   }

   /**
    * Copies id, state, reason, progress and found from the service's OperationStatus and converts
    * the state through DtoHelperService; a null status yields null.
    */
   @Override
   @RemotingApiMethod
   @Secured( "PERMISSION_RUN_DISK_MOUNT" )
   public OperationStatusDto getOperationStatus( String sessionUuid, String operationId ) throws RtsItemRecoveryException
   {
      ValidationUtils.assertNotEmpty( sessionUuid, "common.error.empty.value", "sessionUuid" );
      ValidationUtils.assertNotEmpty( operationId, "common.error.empty.value", "operationId" );

      try
      {
         OperationStatus status = rtsItemRecoveryService.getOperationState( sessionUuid, operationId );
         if( status == null )
         {
            return null;
         }

         return new OperationStatusDto()
            .setId( status.getOperationId() )
            .setState( DtoHelperService.convertTo( ApiConstants.RECOVERY_OPERATION_STATE.class, status.getState() ) )
            .setReason( status.getReason() )
            .setProgress( status.getProgress() )
            .setFound( status.getFound() );
      }
      catch( Throwable t )
      {
         throw new RtsItemRecoveryException( t );
      }
   }

   /**
    * Returns the service's PrepareDisksResponse unchanged and only wraps failures.
    */
   @Override
   @RemotingApiMethod
   @Secured( "PERMISSION_RUN_DISK_MOUNT" )
   public PrepareDisksResponse getPrepareDiskResult( String sessionUuid, String operationId ) throws RtsItemRecoveryException
   {
      ValidationUtils.assertNotEmpty( sessionUuid, "common.error.empty.value", "sessionUuid" );
      ValidationUtils.assertNotEmpty( operationId, "common.error.empty.value", "operationId" );

      try
      {
         return rtsItemRecoveryService.getDiskMountResult( sessionUuid, operationId );
      }
      catch( Throwable t )
      {
         throw new RtsItemRecoveryException( t );
      }
   }
}
