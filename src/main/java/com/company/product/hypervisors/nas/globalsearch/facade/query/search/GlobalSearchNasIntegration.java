/*
 * Answers global search requests for NAS items. Protected and unprotected searches get their SQL
 * from two query classes, each created anew per call. Detail lookups parse a vid into a type name
 * and an id, load the file share through the resolver and attach the jobs that use it. Both detail
 * methods wrap any failure in GlobalSearchServiceException. Replica search builds no query, and
 * replica detail returns an empty response.
 */
package com.company.product.hypervisors.nas.globalsearch.facade.query.search;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.hypervisors.nas.globalsearch.dto.item.vm.FileShareInfoDto;
import com.company.product.api.services.globalsearch.dto.ItemDto;
import com.company.product.api.services.globalsearch.dto.protecteditem.ProtectedItemDetailResponse;
import com.company.product.api.services.globalsearch.dto.replica.ReplicaDetailResponse;
import com.company.product.api.services.globalsearch.dto.shared.JobItemDto;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.nas.discovery.core.model.NasFileShare;
import com.company.product.hypervisors.nas.globalsearch.facade.query.search.protecteditem.GlobalSearchNasProtectedItemQuery;
import com.company.product.hypervisors.nas.globalsearch.facade.query.search.unprotecteditem.GlobalSearchNasUnprotectedItemQuery;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.globalsearch.facade.GlobalSearchServiceException;
import com.company.product.services.globalsearch.facade.integration.GlobalSearchHypervisorIntegration;
import com.company.product.services.globalsearch.facade.integration.protecteditem.GlobalSearchProtectedItemService;
import com.company.product.services.inventory.core.type.InventoryTypeService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class GlobalSearchNasIntegration implements GlobalSearchHypervisorIntegration {

	/**
	 * Resolver used to load NasFileShare entities by id.
	 */
	@Autowired private GenericResolver gr;
	@Autowired private GlobalSearchProtectedItemService globalSearchProtectedItemService;

	@Override
	public ReplicaDetailResponse getReplicaDetail(Long id) throws GlobalSearchServiceException {
		try {
			// No replica data is gathered for NAS, so callers get a response with nothing set.
			ReplicaDetailResponse response = new ReplicaDetailResponse();
			return response;
		} catch (Throwable t) {
			throw new GlobalSearchServiceException(t);
		}
	}

	@Override
	public ProtectedItemDetailResponse getProtectedItemDetail(String vid) throws GlobalSearchServiceException {
		try {
			// The vid splits into a type string, which must convert to a NAS_TYPE constant, and
			// the numeric id of the item.
			Pair<String, Long> pair = InventoryTypeService.fromVid(vid);
			ApiConstants.NAS_TYPE fileShareType = DtoHelperService.convertTo(ApiConstants.NAS_TYPE.class, pair.getOne());
			ProtectedItemDetailResponse response;
			// Only file shares carry details, and any other NAS type gets an empty response; if
			// the conversion yields null, the switch throws and the catch below wraps it.
			switch (fileShareType) {
			case FILE_SHARE:
				response = getFileShareDetail(pair.getTwo());
				break;
			default:
				response = new ProtectedItemDetailResponse();
				break;
			}
			return response;
		} catch (Throwable t) {
			throw new GlobalSearchServiceException(t);
		}
	}

	@Override
	public List<String> buildProtectedItemQuery(String searchText) {
		return new GlobalSearchNasProtectedItemQuery().buildSqlQueries(searchText);
	}

	@Override
	public List<String> buildUnprotectedItemQuery(String searchText) {
		return new GlobalSearchNasUnprotectedItemQuery().buildSqlQueries(searchText);
	}

	@Override
	public List<String> buildReplicaQuery(String searchText) {
		// Callers get null here rather than an empty list, so they must check for it before use.
		return null;
	}

	@Override
	public String getSubTypeString(Object subType) {
		if (subType instanceof Integer) {
			// The integer is an index into the declared order of CONNECTION_TYPE: 0 gives the name
			// of the first constant, and an index outside the array throws
			// ArrayIndexOutOfBoundsException.
			return NasFileShare.CONNECTION_TYPE.values()[(int) subType].toString();
		} else {
			return null;
		}
	}

	@Override
	public void updateSubTypeItem(ItemDto item) {
	}

	/**
	 * Loads the share, rebuilds its vid to find the jobs that use it as source or target, and
	 * copies its name, path and connection type into the info DTO.
	 */
	private ProtectedItemDetailResponse getFileShareDetail(Long id) throws GlobalSearchServiceException {
		try {
			NasFileShare fs = gr.get(NasFileShare.class, id);
			String vid = InventoryTypeService.toVid(fs);
			List<JobItemDto> jobs = globalSearchProtectedItemService.getJobsUseProtectedItemAsEitherSourceOrTarget(vid);
			// The connection type must be non-null, since toString is called on it.
			FileShareInfoDto fsInfo = new FileShareInfoDto()//
					.setName(fs.getName()).setPath(fs.getPath()).setConnectionType(fs.getConnectionType().toString());
			return new ProtectedItemDetailResponse().setJobs(jobs).setItemInfo(fsInfo);
		} catch (Throwable t) {
			throw new GlobalSearchServiceException(t);
		}
	}

}
