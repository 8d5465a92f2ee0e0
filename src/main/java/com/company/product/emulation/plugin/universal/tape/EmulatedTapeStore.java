/*
 * Keeps the emulated tape state as small files in one folder: a file per drive (or library slot)
 * holding the barcode and uuid of the cartridge in it, and a JSON file per initialized cartridge
 * holding its backups. Callers read a drive's cartridge, then use its uuid to read, write or erase
 * that cartridge's backups. Every public method is static and synchronized on the class, so a
 * read-then-write from one caller is never interleaved with another caller's file change.
 */
package com.company.product.emulation.plugin.universal.tape;

import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import com.company.product.api.plugin.features.tape.model.PluginTapeCartridgeIdentifier;
import com.company.product.emulation.plugin.universal.repository.BackupEmulatorMetadata;
import com.company.product.emulation.plugin.universal.repository.BackupEmulatorMetadataStore;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

/**
 * The state of the emulated tape devices, kept as files in one folder: which cartridge sits in
 * each drive, and the backups written to each initialized cartridge (as BackupEmulatorMetadata).
 */
public final class EmulatedTapeStore
{
	/**
	 * A relative path, so java.io.File resolves it against the process working directory.
	 */
	private static final File FOLDER = new File("userdata", "emulator-tapes");

	private EmulatedTapeStore()
	{
	}

	/**
	 * The cartridge in the drive. An empty drive gets a new blank cartridge, named after the drive.
	 */
	public static synchronized PluginTapeCartridgeIdentifier getCartridgeInDrive(String driveUuid) throws IOException
	{
		File file = driveFile(driveUuid);
		if (file.exists())
		{
			// The limit -1 keeps a trailing empty string, so a file written as "barcode\n" for a
			// blank cartridge still yields two values and values[1] exists.
			String[] values = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).split("\n", -1);
			return new PluginTapeCartridgeIdentifier().setBarcode(values[0]).setUuid(values[1].isEmpty() ? null : values[1]);
		}
		// Built from the low 16 bits of the drive hash in upper-case hex and the clock modulo
		// 100000, with no zero padding; a low part 0x1a2b at a clock ending in 12345 gives
		// "EMU1A2B12345".
		String barcode = "EMU" + Integer.toHexString(driveUuid.hashCode() & 0xffff).toUpperCase() + Long.toString(System.currentTimeMillis() % 100000);
		PluginTapeCartridgeIdentifier cartridge = new PluginTapeCartridgeIdentifier().setBarcode(barcode);
		// Stored at once, so the next call reads this barcode back instead of making another
		// time-based one.
		putCartridgeInDrive(driveUuid, cartridge);
		return cartridge;
	}

	public static synchronized void putCartridgeInDrive(String driveUuid, PluginTapeCartridgeIdentifier cartridge) throws IOException
	{
		FOLDER.mkdirs();
		// Two lines, barcode then uuid; a null uuid is written as an empty second line, which
		// getCartridgeInDrive turns back into null.
		String text = cartridge.getBarcode() + "\n" + (cartridge.getUuid() == null ? "" : cartridge.getUuid());
		Files.write(driveFile(driveUuid).toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	public static synchronized void ejectCartridge(String driveUuid)
	{
		// The result of delete is ignored, so ejecting an empty drive does nothing; the next
		// getCartridgeInDrive for it creates a new blank cartridge.
		driveFile(driveUuid).delete();
	}

	/**
	 * The backups on the cartridge; an unknown cartridge holds none.
	 */
	public static synchronized BackupEmulatorMetadata readCartridge(String cartridgeUuid) throws IOException
	{
		File file = cartridgeFile(cartridgeUuid);
		// The empty metadata for an unknown cartridge is not written; only writeCartridge creates
		// the file.
		return file.exists() ? BackupEmulatorMetadataStore.read(file) : new BackupEmulatorMetadata(cartridgeUuid, new ArrayList<AbstractPluginBackupObject>());
	}

	public static synchronized void writeCartridge(BackupEmulatorMetadata md) throws IOException
	{
		FOLDER.mkdirs();
		BackupEmulatorMetadataStore.write(cartridgeFile(md.getUuid()), md);
	}

	public static synchronized void eraseCartridge(String cartridgeUuid)
	{
		// A null uuid marks a blank cartridge, which never has a backups file.
		if (cartridgeUuid != null)
		{
			cartridgeFile(cartridgeUuid).delete();
		}
	}

	private static File driveFile(String driveUuid)
	{
		return new File(FOLDER, "drive-" + safe(driveUuid));
	}

	private static File cartridgeFile(String cartridgeUuid)
	{
		return new File(FOLDER, "cartridge-" + safe(cartridgeUuid) + ".json");
	}

	private static String safe(String name)
	{
		// Every character outside letters, digits, dot, underscore and hyphen becomes an
		// underscore, so "lib/1:a" maps to "lib_1_a".
		return name.replaceAll("[^A-Za-z0-9._-]", "_");
	}
}
