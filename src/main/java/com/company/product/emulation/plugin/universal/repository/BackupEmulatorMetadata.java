/*
 * Keeps a backup's uuid together with a list of its backup objects, treating object uuids as keys.
 * Adding an object whose uuid is already present removes the old entry first, so the new one lands
 * at the end of the list. The list must support both add and remove.
 */
package com.company.product.emulation.plugin.universal.repository;

import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class BackupEmulatorMetadata
{
	private String uuid;
	private List<AbstractPluginBackupObject> objects;
	
	public BackupEmulatorMetadata(String uuid, List<AbstractPluginBackupObject> objects)
	{
		this.uuid = uuid;
		this.objects = objects;
	}
	
	public String getUuid()
	{
		return uuid;
	}

	public List<AbstractPluginBackupObject> getObjects()
	{
		return objects;
	}

	public void addOrUpdateObject(AbstractPluginBackupObject pbo)
	{
		if(getMap().containsKey(pbo.getUuid()))
			deleteObject(pbo.getUuid());
		objects.add(pbo);
	}
	
	public void deleteObject(String uuid)
	{
		Iterator<AbstractPluginBackupObject> iter = objects.iterator();
		while(iter.hasNext())
		{
			AbstractPluginBackupObject pbo = iter.next();
			if(pbo.getUuid().equals(uuid))
			{
				iter.remove();
				break;
			}
		}
	}

	public Map<String, AbstractPluginBackupObject> getMap()
	{
		// Rebuilt on each call; if the list holds two objects with the same uuid, the later one
		// wins.
		Map<String, AbstractPluginBackupObject> m = new HashMap<>(objects.size());
		for (AbstractPluginBackupObject pbo : objects)
		{
			m.put(pbo.getUuid(), pbo);
		}
		return m; 
	}

}
