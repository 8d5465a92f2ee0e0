/*
 * Implements the tape service on top of EmulatedTapeStore, handing out a fresh library or drive
 * object per request that holds only the device uuid. All state lives in the store, so two objects
 * for the same uuid see the same cartridges. A library slot is stored like a drive under the key
 * "<library uuid>-slot-<index>", which lets a move between slot and drive copy one record and
 * delete the other. Initializing assigns a new uuid and drops the old backups; a scan then returns
 * the backups written under the cartridge uuid it is given.
 */
package com.company.product.emulation.plugin.universal.tape;

import com.company.product.api.plugin.features.tape.TapeConstants;
import com.company.product.api.plugin.features.tape.TapeException;
import com.company.product.api.plugin.features.tape.TapeService;
import com.company.product.api.plugin.features.tape.call.GetTapeDriveServiceRequest;
import com.company.product.api.plugin.features.tape.call.GetTapeLibraryServiceRequest;
import com.company.product.api.plugin.features.tape.drive.TapeDriveService;
import com.company.product.api.plugin.features.tape.drive.call.AttachDriveRequest;
import com.company.product.api.plugin.features.tape.drive.call.AttachDriveResponse;
import com.company.product.api.plugin.features.tape.drive.call.DetachDriveRequest;
import com.company.product.api.plugin.features.tape.drive.call.DetachDriveResponse;
import com.company.product.api.plugin.features.tape.drive.call.EjectCartridgeRequest;
import com.company.product.api.plugin.features.tape.drive.call.EraseCartridgeRequest;
import com.company.product.api.plugin.features.tape.drive.call.GetDriveInfoRequest;
import com.company.product.api.plugin.features.tape.drive.call.GetDriveInfoResponse;
import com.company.product.api.plugin.features.tape.drive.call.InitializeCartridgeRequest;
import com.company.product.api.plugin.features.tape.drive.call.ScanCartridgeRequest;
import com.company.product.api.plugin.features.tape.drive.call.ScanCartridgeResponse;
import com.company.product.api.plugin.features.tape.library.TapeLibraryService;
import com.company.product.api.plugin.features.tape.library.call.GetLibraryInfoResponse;
import com.company.product.api.plugin.features.tape.library.call.MoveCartridgeRequest;
import com.company.product.api.plugin.features.tape.model.PluginTapeCartridge;
import com.company.product.api.plugin.features.tape.model.PluginTapeCartridgeIdentifier;
import com.company.product.api.plugin.features.tape.model.PluginTapeDriveIdentifier;
import com.company.product.api.plugin.features.tape.model.PluginTapeLibrarySlot;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Emulated tape devices. Every drive, standalone or in a library, holds one cartridge, and every
 * library has a fixed set of slots, each with a cartridge. A cartridge starts blank (no uuid)
 * until it is initialized; the backups copied to it are kept by EmulatedTapeStore, so a scan
 * finds them again.
 */
public class UniversalTapeServiceEmulator implements TapeService
{
	/**
	 * Slot indexes run from 0 to 7, each stored under its own slot key.
	 */
	private static final int LIBRARY_SLOTS = 8;

	@Override
	public TapeLibraryService getTapeLibraryService(GetTapeLibraryServiceRequest request)
	{
		return new EmulatedTapeLibrary(request.getLibrary().getUuid());
	}

	@Override
	public TapeDriveService getTapeDriveService(GetTapeDriveServiceRequest request)
	{
		return new EmulatedTapeDrive(request.getDrive().getUuid());
	}

	/**
	 * Reading has a side effect: an empty drive or slot is given a new blank cartridge and stored.
	 */
	private static PluginTapeCartridge cartridgeIn(String driveUuid) throws TapeException
	{
		try
		{
			return new PluginTapeCartridge().setIdentifier(EmulatedTapeStore.getCartridgeInDrive(driveUuid));
		}
		catch (IOException e)
		{
			throw failure(e);
		}
	}

	/**
	 * Gives the cartridge in the drive its new uuid and drops what it held under the old one.
	 */
	private static void initialize(String driveUuid, InitializeCartridgeRequest request) throws TapeException
	{
		try
		{
			PluginTapeCartridgeIdentifier cartridge = EmulatedTapeStore.getCartridgeInDrive(driveUuid);
			// The old uuid's backups are erased first; on a blank cartridge the uuid is null and
			// nothing is erased.
			EmulatedTapeStore.eraseCartridge(cartridge.getUuid());
			// setPreviousUuid runs before setUuid in the chain, so it still receives the old uuid.
			cartridge.setPreviousUuid(cartridge.getUuid()).setUuid(request.getCartridgeUuid());
			EmulatedTapeStore.putCartridgeInDrive(driveUuid, cartridge);
		}
		catch (IOException e)
		{
			throw failure(e);
		}
	}

	private static TapeException failure(IOException e)
	{
		// Every store I/O failure becomes a device I/O error, keeping the original exception as
		// its cause.
		TapeException exception = new TapeException(e.getMessage()).setReason(TapeConstants.REASON.TAPE_DEVICE_IO_ERROR);
		exception.initCause(e);
		return exception;
	}

	private static class EmulatedTapeLibrary implements TapeLibraryService
	{
		private final String libraryUuid;

		EmulatedTapeLibrary(String libraryUuid)
		{
			this.libraryUuid = libraryUuid;
		}

		@Override
		public GetLibraryInfoResponse getLibraryInfo() throws TapeException
		{
			List<PluginTapeLibrarySlot> slots = new ArrayList<>(LIBRARY_SLOTS);
			for (int i = 0; i < LIBRARY_SLOTS; i++)
			{
				// Listing the library fills every empty slot with a new blank cartridge, so all 8
				// slots always report one.
				slots.add(new PluginTapeLibrarySlot(i, TapeConstants.TAPE_SLOT_TYPE.NORMAL).setCartridge(cartridgeIn(libraryUuid + "-slot-" + i)));
			}
			return new GetLibraryInfoResponse().setSlots(slots);
		}

		@Override
		public com.company.product.api.plugin.features.tape.library.call.GetDriveInfoResponse getDriveInfo(PluginTapeDriveIdentifier drive) throws TapeException
		{
			// Library drives use the same drive keys in the store as standalone drives.
			return new com.company.product.api.plugin.features.tape.library.call.GetDriveInfoResponse().setCartridge(cartridgeIn(drive.getUuid()));
		}

		@Override
		public void initializeCartridge(com.company.product.api.plugin.features.tape.library.call.InitializeCartridgeRequest request) throws TapeException
		{
			initialize(request.getDrive().getUuid(), request);
		}

		/**
		 * The cartridge goes from the slot into the drive, or back; the place it leaves is empty
		 * until a new blank cartridge is found there.
		 */
		@Override
		public void moveCartridge(MoveCartridgeRequest request) throws TapeException
		{
			String slot = libraryUuid + "-slot-" + request.getSlot().getIndex();
			String drive = request.getDrive().getUuid();
			// Loading slot 3 of library L into drive D gives from = "L-slot-3"; unloading reverses
			// it, with D as the source.
			String from = request.isLoad() ? slot : drive;
			try
			{
				// Writing the target before deleting the source means a failed write leaves the
				// cartridge where it was; a cartridge already at the target is overwritten, and an
				// empty source yields a new blank cartridge.
				EmulatedTapeStore.putCartridgeInDrive(request.isLoad() ? drive : slot, EmulatedTapeStore.getCartridgeInDrive(from));
				EmulatedTapeStore.ejectCartridge(from);
			}
			catch (IOException e)
			{
				throw failure(e);
			}
		}
	}

	private static class EmulatedTapeDrive implements TapeDriveService
	{
		private final String driveUuid;

		EmulatedTapeDrive(String driveUuid)
		{
			this.driveUuid = driveUuid;
		}

		@Override
		public AttachDriveResponse attach(AttachDriveRequest request) throws TapeException
		{
			return new AttachDriveResponse().setCartridge(cartridgeIn(driveUuid));
		}

		@Override
		public DetachDriveResponse detach(DetachDriveRequest request)
		{
			// No connection is held, so detaching has nothing to release.
			return new DetachDriveResponse();
		}

		@Override
		public GetDriveInfoResponse getDriveInfo(GetDriveInfoRequest request) throws TapeException
		{
			return new GetDriveInfoResponse().setCartridge(cartridgeIn(driveUuid));
		}

		@Override
		public void initializeCartridge(InitializeCartridgeRequest request) throws TapeException
		{
			initialize(driveUuid, request);
		}

		@Override
		public void eraseCartridge(EraseCartridgeRequest request)
		{
			// Only the backups are removed; the drive record keeps the cartridge's uuid.
			EmulatedTapeStore.eraseCartridge(request.getCartridge().getUuid());
		}

		/**
		 * The drive is empty afterwards; the next use finds a new blank cartridge in it.
		 */
		@Override
		public void ejectCartridge(EjectCartridgeRequest request)
		{
			EmulatedTapeStore.ejectCartridge(driveUuid);
		}

		@Override
		public ScanCartridgeResponse scanCartridge(ScanCartridgeRequest request) throws TapeException
		{
			try
			{
				// The backups are read by the uuid in the request, not by the uuid of the
				// cartridge in the drive; an unknown uuid returns an empty list.
				return new ScanCartridgeResponse().setCartridge(cartridgeIn(driveUuid))
						.setBackupObjects(EmulatedTapeStore.readCartridge(request.getCartridgeUuid()).getObjects());
			}
			catch (IOException e)
			{
				throw failure(e);
			}
		}
	}
}
