/*
 * Builds the API view of a tape cartridge from its core model in one call, toDto. That call reads
 * the cartridge's location, media pool, device and library position, and asks other services for
 * backup counts, move operations and lock state. The DTO is filled in a fixed order: counts, plain
 * fields, the move source and target when the cartridge is moving, device and library slot data
 * when a device is attached, then the cartridge's own lock flags. getLibraryContainerType maps a
 * library drive, normal slot or mail slot to the matching API constant, and it is used for both
 * the current position and the move endpoints.
 */
package com.company.product.services.tape.cartridge.facade;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.tape.cartridge.dto.TapeCartridgeDto;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.tape.backup.core.TapeBackupService;
import com.company.product.services.tape.backup.core.TapeBackupServiceException;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.core.TapeService;
import com.company.product.services.tape.core.model.TapeCartridgeContainer;
import com.company.product.services.tape.device.core.model.TapeDevice;
import com.company.product.services.tape.device.library.core.model.AbstractTapeLibraryCartridgeContainer;
import com.company.product.services.tape.device.library.core.model.TapeLibraryDrive;
import com.company.product.services.tape.device.library.core.model.TapeLibraryMailSlot;
import com.company.product.services.tape.device.library.core.model.TapeLibraryNormalSlot;
import com.company.product.services.tape.device.library.core.model.TapeLibrarySlot;
import com.company.product.services.tape.location.core.model.TapeLocation;
import com.company.product.services.tape.pool.core.model.TapeMediaPool;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.model.LockedStatus;
import com.company.product.services.util.operation.OperationService;
import com.company.product.services.util.operation.model.Operation;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * <strong>Converts a TapeCartridge core model to a TapeCartridge Dto model.</strong>
 *
 */
@Service
public class TapeCartridgeDtoConverter {
	
	/**
	 * Resolver handed to InventoryUtils.get to turn the move operation's vid properties back into
	 * container objects.
	 */
	@Autowired private GenericResolver gr;
	@Autowired private LockService lockService;
	@Autowired private OperationService operationService;
	@Autowired private TapeService tapeService;
	@Autowired private TapeBackupService tapeBackupService;
	@Autowired private DtoHelperService dtoHelperService; 

	/**
	 * Expects a non-null cartridge; TapeBackupServiceException from the backup count lookups
	 * propagates to the caller.
	 */
	public TapeCartridgeDto toDto(TapeCartridge tapeCartridge)
			throws TapeBackupServiceException {
		
		TapeCartridgeDto tapeCartridgeDto = new TapeCartridgeDto();
		TapeDevice tapeDevice = tapeCartridge.getDevice();
		TapeLocation location = tapeCartridge.getLocation();
		TapeMediaPool mediaPool = tapeCartridge.getMediaPool();
		// Fetched once here but only applied at the end, after all device fields are set.
		LockedStatus lockedStatus = lockService.getLockedStatus(tapeCartridge);
		
		// Only the sizes of the full lists are kept, giving the number of backups and savepoints. A
		// savepoint with several parts on the cartridge counts once.
		tapeCartridgeDto.setNumberOfBackups(tapeBackupService.getListBoByTapeCartridge(tapeCartridge).size());		
		tapeCartridgeDto.setNumberOfSavePoints((int) tapeBackupService.getSavepointsByTapeCartridge(tapeCartridge).stream().distinct().count());		
		
		// Enum-like model values are translated to their ApiConstants counterparts through
		// DtoHelperService.convertTo, one call per field.
		tapeCartridgeDto								
		.setUuid(tapeCartridge.getUuid())
		.setVid(InventoryTypeService.toVid(tapeCartridge))
		.setName(tapeCartridge.getName())
		.setBarcode(tapeCartridge.getBarcode())		
		.setLabel(tapeCartridge.getLabel())				
		.setContents(DtoHelperService.convertTo(ApiConstants.TAPE_CARTRIDGE_CONTENTS.class, tapeCartridge.getContents()))
		.setStatus(DtoHelperService.convertTo(ApiConstants.TAPE_CARTRIDGE_STATUS.class, tapeCartridge.getStatus()))
		.setState(DtoHelperService.convertTo(ApiConstants.TAPE_CARTRIDGE_STATE.class, tapeCartridge.getState()))
		.setStateInfo(DtoHelperService.convertTo(ApiConstants.TAPE_CARTRIDGE_STATE_INFO.class, tapeCartridge.getStateInfo()))
		.setType(DtoHelperService.convertTo(ApiConstants.TAPE_CARTRIDGE_TYPE.class, tapeCartridge.getType()))
		.setLocationId(location != null ? location.getId().longValue() : -1L)
		.setLocationName(location != null ? location .getName() : "")
		.setMediaPoolId(mediaPool != null ? mediaPool.getId().longValue() : -1L)
		.setMediaPoolName(mediaPool != null ? mediaPool.getName() : "")
		.setLastWritten(tapeCartridge.getLastWritten()) 
		.setOverWritable(tapeCartridge.getOverwritableAfter()) 
		.setProtectedDate(tapeCartridge.getProtectedDate()) 
		.setRetiredDate(tapeCartridge.getRetiredDate()) 
		.setMarkedAsFreeDate(tapeCartridge.getMarkedAsFreeDate()) 
		.setMarkedAsCleaningDate(tapeCartridge.getMarkedAsCleaningDate()) 
		.setReadOnly(tapeCartridge.isReadOnlyCartridge())
		.setCapacity(tapeCartridge.getCapacity())
		.setFreeSpace(tapeCartridge.getFreeSpace())		
		.setUsedSpace(tapeCartridge.getCapacity() - tapeCartridge.getFreeSpace())
		;
		
		// Move endpoints are filled only for a MOVING cartridge that also has an operation
		// registered under its vid; otherwise those fields stay unset.
		if(tapeCartridge.getStatus() == TapeCartridge.TAPE_CARTRIDGE_STATUS.MOVING) {
			Operation operation = operationService.getUnique(InventoryTypeService.toVid(tapeCartridge));
			if(operation != null) {
				// The operation carries the source and target as vids in its moveFromVid and
				// moveToVid properties, which are resolved back to containers; the casts below
				// expect library containers that have an index.
				TapeCartridgeContainer moveFrom = (TapeCartridgeContainer)InventoryUtils.get(gr, operation.getProperty("moveFromVid"));
				TapeCartridgeContainer moveTo = (TapeCartridgeContainer)InventoryUtils.get(gr, operation.getProperty("moveToVid"));
			
				tapeCartridgeDto.setMoveFromContainerType(getLibraryContainerType(moveFrom));
				tapeCartridgeDto.setMoveFromContainerIndex(((AbstractTapeLibraryCartridgeContainer) moveFrom).getIndex());
				
				tapeCartridgeDto.setMoveToContainerType(getLibraryContainerType(moveTo));
				tapeCartridgeDto.setMoveToContainerIndex(((AbstractTapeLibraryCartridgeContainer) moveTo).getIndex());
			}
		}
 			
		
		if(tapeDevice != null) {
		  
			// Both the user-designated and custom device names take the device's getName, while
			// deviceName takes getDeviceName.
			tapeCartridgeDto.setDeviceId(tapeDevice.getId());
			tapeCartridgeDto.setDeviceName(tapeDevice.getDeviceName());
			tapeCartridgeDto.setUserDesignatedDeviceName(tapeDevice.getName());
			tapeCartridgeDto.setDeviceCustomName(tapeDevice.getName());
			// Standalone drive is the default device type and is replaced just below when the
			// device is a library.
			tapeCartridgeDto.setDeviceType(ApiConstants.TAPE_DEVICE_TYPE.TAPE_STANDALONE_DRIVE);
		
			if(tapeService.isLibrary(tapeDevice)){
					tapeCartridgeDto.setDeviceType(ApiConstants.TAPE_DEVICE_TYPE.TAPE_LIBRARY);
					
					//Set the container index
					TapeLibraryDrive tapeLibraryDrive = tapeCartridge.getLibraryDrive();
					// A drive takes precedence over a slot; with neither, the container index and
					// type are left unset.
					if(tapeLibraryDrive != null) {
						tapeCartridgeDto.setContainerIndex(tapeLibraryDrive.getIndex());
						tapeCartridgeDto.setContainerType(getLibraryContainerType(tapeLibraryDrive));
					} else {
						TapeLibrarySlot tapeLibrarySlot = tapeCartridge.getLibrarySlot();						
						if(tapeLibrarySlot != null) {
							tapeCartridgeDto.setContainerIndex(tapeLibrarySlot.getIndex());
							tapeCartridgeDto.setContainerType(getLibraryContainerType(tapeLibrarySlot));
						}
					}
			}
			// Device attachment and device lock reasons are reported apart from the cartridge's
			// own lock reasons, which are set below.
			tapeCartridgeDto
					.setAttachedDevice(tapeDevice.getStateInfo().getAttached());
			LockedStatus lockedDeviceStatus = lockService.getLockedStatus(tapeDevice);
			tapeCartridgeDto.setLockDeviceReasons(dtoHelperService.getLockReasons(lockedDeviceStatus));
					
		}
		
		
		// Cartridge lock flags are set for every cartridge, with or without a device.
		tapeCartridgeDto
		    .setLockedShared(lockedStatus.isShared())
			.setLockedExclusive(lockedStatus.isExclusive())
			.setLockReasons(dtoHelperService.getLockReasons(lockedStatus));	
		
		return tapeCartridgeDto;
	}
	
		
	/**
	 * Checks run in drive, normal slot, mail slot order; any other container type, and a null
	 * container, ends in FeatureNotSupportedException rather than a null result.
	 */
	public ApiConstants.TAPE_LIBRARY_CONTAINER_TYPE getLibraryContainerType(TapeCartridgeContainer container) {		
		if(container instanceof TapeLibraryDrive) return ApiConstants.TAPE_LIBRARY_CONTAINER_TYPE.DRIVE;
		if(container instanceof TapeLibraryNormalSlot) return ApiConstants.TAPE_LIBRARY_CONTAINER_TYPE.NORMAL_SLOT;
		if(container instanceof TapeLibraryMailSlot) return ApiConstants.TAPE_LIBRARY_CONTAINER_TYPE.MAIL_SLOT;
		throw new FeatureNotSupportedException("tape library container type not supported.");
	}	

	
}
