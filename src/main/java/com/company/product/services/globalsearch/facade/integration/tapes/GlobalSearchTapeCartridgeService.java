/*
 * Service step between the tape cartridge integration and its DAO: it forwards search text and
 * limit unchanged and rewraps any Throwable, so DAO exceptions come back wrapped again.
 */
package com.company.product.services.globalsearch.facade.integration.tapes;

import com.company.product.api.services.globalsearch.dto.ItemDto;
import com.company.product.services.globalsearch.facade.GlobalSearchServiceException;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class GlobalSearchTapeCartridgeService
{
	@Autowired
	GlobalSearchTapeCartridgeDao globalSearchTapeCartridgeDao;

	public List<ItemDto> search(String searchText, int limit) throws GlobalSearchServiceException
	{
		try
		{
			return globalSearchTapeCartridgeDao.search(searchText, limit);
		}
		catch (Throwable t)
		{
			throw new GlobalSearchServiceException(t);
		}
	}
}
