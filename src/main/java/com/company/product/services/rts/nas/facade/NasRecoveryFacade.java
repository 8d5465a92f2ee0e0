/*
 * Exposes the NAS file-level recovery operations as a remoting API, with each method passing its
 * arguments unchanged to the injected NasService and returning its result. Every call is wrapped
 * so that any Throwable reaches the remote caller only as a NasRecoveryException carrying the
 * original cause. Calls after createSession identify their work by a sessionUuid, and some also by
 * an operationId. recover is the only method that changes its input before delegating.
 */
package com.company.product.services.rts.nas.facade;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.services.recovery.call.CreateRequestDto;
import com.company.product.api.services.recovery.call.DownloadRequest;
import com.company.product.api.services.recovery.call.ForwardRequest;
import com.company.product.api.services.recovery.call.NasRecoveryRequest;
import com.company.product.api.services.recovery.call.SearchRequest;
import com.company.product.api.services.recovery.dto.FlrCreateResultDto;
import com.company.product.api.services.recovery.dto.FlrListDto;
import com.company.product.api.services.recovery.dto.FlrSessionStateDto;
import com.company.product.api.services.recovery.dto.OperationStatusDto;
import com.company.product.api.services.recovery.dto.RecoverableItemDto;
import com.company.product.api.services.recovery.nas.NasRecoveryException;
import com.company.product.api.services.recovery.nas.NasRecoveryManagement;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.core.annotations.N;
import com.company.product.services.i18n.Lang;
import com.company.product.services.licensing.instrumentation.Licensed;
import com.company.product.services.rts.nas.core.service.NasService;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.RenderingUtils;

import java.io.File;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

@Service
@RemotingApiAction(NasRecoveryManagement.class)
public class NasRecoveryFacade implements NasRecoveryManagement
{
	/**
	 * Set once through the autowired setter. Every method dereferences it, so a call made before
	 * injection fails with a NullPointerException, which is wrapped like any other failure.
	 */
	private NasService nasService;
	
	@Autowired
	public void setNasService(NasService nasService)
	{
		this.nasService = nasService;		
	}	
	
	/**
	 * All methods except getOperationStatus require the PERMISSION_RUN_FLR authority through
	 * Spring Security. Only session creation also carries a licensing condition on
	 * RECOVERY_CAN_FLR.
	 */
	@RemotingApiMethod
	@Secured("PERMISSION_RUN_FLR")
	@Licensed(property = LicensingConstants.PROPERTY.RECOVERY_CAN_FLR, value = true)
	public FlrCreateResultDto createSession(CreateRequestDto createRequestDto) throws NasRecoveryException
	{
		try
		{
			return nasService.createSession(createRequestDto);
		}
		catch (Throwable t)
		{
			// Catching Throwable means even Errors are converted, so NasRecoveryException is the
			// only failure type the interface exposes. The cause stays reachable through getCause.
			// The other methods repeat this pattern.
			throw new NasRecoveryException(t);
		}
	}
	
	@RemotingApiMethod
	@Secured("PERMISSION_RUN_FLR")
	public FlrSessionStateDto getState(String sessionUuid) throws NasRecoveryException
	{
		try
		{
			return nasService.getState(sessionUuid);
		}
		catch (Throwable t)
		{
			throw new NasRecoveryException(t);
		}
	}
	
	@RemotingApiMethod
	public OperationStatusDto getOperationStatus(String sessionUuid, String operationId) throws NasRecoveryException
	{
		try
		{
			return nasService.getOperationStatus(sessionUuid, operationId);
		}
		catch (Throwable t)
		{
			throw new NasRecoveryException(t);
		}
	}
	
	@RemotingApiMethod
	@Secured("PERMISSION_RUN_FLR")
	public FlrListDto<RecoverableItemDto> getListResult(String sessionUuid, String operationId) throws NasRecoveryException
	{
		try
		{
			return nasService.getListResult(sessionUuid, operationId);
		}
		catch (Throwable t)
		{
			throw new NasRecoveryException(t);
		}
	}	
	
	@RemotingApiMethod
	@Secured("PERMISSION_RUN_FLR")
	public FlrListDto<RecoverableItemDto> list(String sessionUuid, @N String path, ApiConstants.RECOVERY_LIST_FILTER listFilter, ApiConstants.RECOVERY_LIST_MODE listMode, @N Integer start, @N Integer limit) throws NasRecoveryException
	{
		try
		{
			return nasService.list(sessionUuid, path, listFilter, listMode, start, limit);
		}
		catch (Throwable t)
		{
			throw new NasRecoveryException(t);
		}
	}
	
	@RemotingApiMethod
	@Secured("PERMISSION_RUN_FLR")
	public String search(SearchRequest searchRequest) throws NasRecoveryException
	{
		try
		{
			return nasService.search(searchRequest);
		}
		catch (Throwable t)
		{
			throw new NasRecoveryException(t);
		}
	}
	
	@RemotingApiMethod
	@Secured("PERMISSION_RUN_FLR")
	public void remove(String sessionUuid, String operationId) throws NasRecoveryException
	{
		try
		{
			nasService.remove(sessionUuid, operationId);
		}
		catch (Throwable t)
		{
			throw new NasRecoveryException(t);
		}
	}
	
	@RemotingApiMethod
	@Secured("PERMISSION_RUN_FLR")
	public void forward(ForwardRequest forwardRequest) throws NasRecoveryException
	{
		try
		{
			nasService.forward(forwardRequest);
		}
		catch (Throwable t)
		{
			throw new NasRecoveryException(t);
		}
	}
	
	@RemotingApiMethod(skipResponseWrite = true, killFile = true)
	@Secured("PERMISSION_RUN_FLR")
	public File download(DownloadRequest downloadRequest) throws NasRecoveryException
	{
		try
		{
			// Returns the service's File unchanged. This method neither reads nor deletes it; its
			// remoting annotation differs from the others only by the skipResponseWrite and
			// killFile attributes.
			return nasService.download(downloadRequest);
		}
		catch (Throwable t)
		{
			throw new NasRecoveryException(t);
		}
	}	
	
	@RemotingApiMethod
	@Secured("PERMISSION_RUN_FLR")
	public void recover(NasRecoveryRequest nasRecoveryRequest) throws NasRecoveryException
	{
		try
		{
			// The client's UTC offset in milliseconds fixes a zone, so the file name shows the
			// client's wall-clock time. For example, 3600000 gives UTC+01:00, so 10:00 UTC renders
			// as 11:00. An offset of 24 hours or more in either direction makes forOffsetMillis
			// throw, which surfaces as a NasRecoveryException.
			DateTimeZone clientZone = DateTimeZone.forOffsetMillis(nasRecoveryRequest.getClientTimeOffsetToUtc());
			DateTime nowTz	= new DateTime().withZone(clientZone);
			String dateStr	= RenderingUtils.prettyDate(nowTz.withZone(clientZone), LocaleUtils.getTimestampFormat12());
			// The formatted date is inserted into the localized services.flr.file.name message,
			// and the result goes through renderFilename with "-" as its second argument.
			String resultingFilename= RenderingUtils.renderFilename(Lang.get("services.flr.file.name", dateStr), "-");
			// Stored on the request object before delegating, so the service reads it from there.
			// Any resultingFilename the client sent is overwritten.
			nasRecoveryRequest.setResultingFilename(resultingFilename);
			
			nasService.recover(nasRecoveryRequest);
		}
		catch (Throwable t)
		{
			throw new NasRecoveryException(t);
		}
	}
	
	@RemotingApiMethod
	@Secured("PERMISSION_RUN_FLR")
	public void closeSession(String sessionUuid, boolean force) throws NasRecoveryException
	{
		try
		{
			nasService.closeSession(sessionUuid, force);
		}
		catch (Throwable t)
		{
			throw new NasRecoveryException(t);
		}
	}
}
