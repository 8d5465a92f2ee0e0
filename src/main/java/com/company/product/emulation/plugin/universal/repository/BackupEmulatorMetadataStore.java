/*
 * Turns a BackupEmulatorMetadata into a JSON document and back, and deep-copies single backup
 * objects through the same JSON form. Each stored entry pairs an object's runtime class name with
 * its fields, and read resolves that name again so subclasses and their savepoints keep their
 * concrete types. All methods share one Gson instance that writes Joda DateTime values as strings.
 * Bad JSON, a missing uuid or an unknown class surfaces as a runtime JsonParseException, not as an
 * IOException.
 */
package com.company.product.emulation.plugin.universal.repository;

import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

/**
 * Reads and writes BackupEmulatorMetadata as a JSON file. Each backup object is stored with its
 * class name, so the plugin-specific objects and savepoints come back as they were written.
 */
public final class BackupEmulatorMetadataStore
{
	private static final Gson GSON = new GsonBuilder()
			.registerTypeAdapter(DateTime.class, new TypeAdapter<DateTime>()
			{
				@Override
				public void write(JsonWriter out, DateTime value) throws IOException
				{
					// A null date is written as JSON null and read back as null. Any other value
					// is written in its toString form and parsed again by the DateTime string
					// constructor.
					if (value == null)
					{
						out.nullValue();
					}
					else
					{
						out.value(value.toString());
					}
				}

				@Override
				public DateTime read(JsonReader in) throws IOException
				{
					if (in.peek() == JsonToken.NULL)
					{
						in.nextNull();
						return null;
					}
					return new DateTime(in.nextString());
				}
			})
			.setPrettyPrinting()
			.create();

	private BackupEmulatorMetadataStore()
	{
	}

	public static BackupEmulatorMetadata read(File file) throws IOException
	{
		// The whole file is decoded as UTF-8 to match write. An empty file makes Gson return null,
		// which is rejected together with the missing-uuid case.
		Stored stored = GSON.fromJson(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8), Stored.class);
		if (stored == null || stored.uuid == null)
		{
			throw new JsonParseException("no repository uuid in " + file);
		}
		List<AbstractPluginBackupObject> objects = new ArrayList<>();
		// A document without an objects list reads as a repository with no backup objects.
		if (stored.objects != null)
		{
			for (StoredObject object : stored.objects)
			{
				// Each entry's data is bound to the class named in type, so the list holds
				// concrete subclasses and not the abstract base.
				objects.add(GSON.fromJson(object.data, classOf(object.type)));
			}
		}
		return new BackupEmulatorMetadata(stored.uuid, objects);
	}

	/**
	 * Writes to a temporary file first and then moves it in place, so a reader never sees half a
	 * file.
	 */
	public static void write(File file, BackupEmulatorMetadata md) throws IOException
	{
		Stored stored = new Stored();
		stored.uuid = md.getUuid();
		stored.objects = new ArrayList<>();
		for (AbstractPluginBackupObject bo : md.getObjects())
		{
			StoredObject object = new StoredObject();
			// The runtime class is recorded, not the declared type, because read needs it to
			// rebuild the subclass.
			object.type = bo.getClass().getName();
			object.data = GSON.toJsonTree(bo);
			stored.objects.add(object);
		}
		// The temporary file sits in the same folder as the target, so the move stays on one file
		// system. A leftover from an earlier failed write is overwritten here.
		File temp = new File(file.getParentFile(), file.getName() + ".tmp");
		Files.write(temp.toPath(), GSON.toJson(stored).getBytes(StandardCharsets.UTF_8));
		Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * A deep copy of a backup object, through the same form it is stored in.
	 */
	public static <T extends AbstractPluginBackupObject> T copy(T bo)
	{
		@SuppressWarnings("unchecked")
		T result = (T) GSON.fromJson(GSON.toJsonTree(bo), bo.getClass());
		return result;
	}

	/**
	 * A class that exists but is not a backup object subclass fails in asSubclass with
	 * ClassCastException, not with JsonParseException.
	 */
	private static Class<? extends AbstractPluginBackupObject> classOf(String type)
	{
		try
		{
			return Class.forName(type).asSubclass(AbstractPluginBackupObject.class);
		}
		catch (ClassNotFoundException e)
		{
			throw new JsonParseException("unknown backup object type " + type, e);
		}
	}

	private static class Stored
	{
		private String uuid;
		private List<StoredObject> objects;
	}

	private static class StoredObject
	{
		private String type;
		private JsonElement data;
	}
}
