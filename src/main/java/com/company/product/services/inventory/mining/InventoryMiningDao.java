/*
 * Runs paged and counted native SQL over the discovery items of many hypervisor types. A static
 * map pairs each HvType with a query builder; buildFromClause asks every builder for a sub-query
 * and joins the results with UNION ALL. countDiscoveryItems wraps that union in a COUNT, and
 * getDiscoveryItems wraps it in a sorted, row-numbered window and maps each row to a
 * DiscoveryItemMiningDto through the inner transformer. getDiscoveryItems takes the total as an
 * argument to cap the page end, so callers obtain the count first.
 */
package com.company.product.services.inventory.mining;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.aws.inventory.mining.InventoryAwsQueryBuilder;
import com.company.product.hypervisors.azure.inventory.mining.InventoryAzureQueryBuilder;
import com.company.product.hypervisors.backblaze.inventory.mining.InventoryBackblazeQueryBuilder;
import com.company.product.hypervisors.hpe3par.inventory.mining.InventoryHpe3ParQueryBuilder;
import com.company.product.hypervisors.hyperv.inventory.mining.InventoryHypervQueryBuilder;
import com.company.product.hypervisors.nas.inventory.mining.InventoryNasQueryBuilder;
import com.company.product.hypervisors.nimble.inventory.mining.InventoryHpeNimbleQueryBuilder;
import com.company.product.hypervisors.nutanix.inventory.mining.InventoryNutanixQueryBuilder;
import com.company.product.hypervisors.office365.inventory.mining.InventoryOffice365QueryBuilder;
import com.company.product.hypervisors.oraclerman.inventory.mining.InventoryOracleRmanQueryBuilder;
import com.company.product.hypervisors.physical.inventory.mining.InventoryPhysicalQueryBuilder;
import com.company.product.hypervisors.s3compatible.inventory.mining.InventoryS3CompatibleQueryBuilder;
import com.company.product.hypervisors.vcloud.inventory.mining.InventoryVcloudQueryBuilder;
import com.company.product.hypervisors.vmware.inventory.mining.InventoryVmwareQueryBuilder;
import com.company.product.hypervisors.wasabi.inventory.mining.InventoryWasabiQueryBuilder;
import com.company.product.services.inventory.mining.call.GetDiscoveryItemListRequest;
import com.company.product.services.inventory.mining.dto.DiscoveryItemMiningDto;
import com.company.product.services.inventory.mining.integration.InventoryMiningIntegration;
import com.company.product.utils.CollectionUtils;

import java.math.BigInteger;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.SessionFactory;
import org.hibernate.query.Query;
import org.hibernate.transform.ResultTransformer;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Repository;

@Repository
public class InventoryMiningDao implements InventoryMiningIntegration {

	/**
	 * The surrounding spaces keep the tokens of adjacent sub-queries apart in the joined SQL.
	 */
	protected String UNION_ALL = " UNION ALL ";
	protected static final String ORDER_BY = " order by ";

	@Autowired
	@Qualifier("sessionFactory")
	protected SessionFactory sessionFactory;

	/**
	 * r__ is the row number that the page query later filters with :start and :end.
	 */
	protected static final String SELECT_DISCOVERY_ITEMS_TEMPLATE =
			"Select * from (SELECT id, name, MASTERTENANTVID, TYPE, rownum r__ FROM ";

	protected static final String COUNT_DISCOVERY_ITEMS_TEMPLATE = "SELECT COUNT(*) FROM ";

	/**
	 * Each entry adds one sub-query to both the list and the count query, so adding or removing a
	 * type here changes both; the map is static and shared by all instances.
	 */
	protected static Map<CommonConstants.HvType, InventoryHypervisorQueryBuilder> integrations =
			CollectionUtils.map(new Object[]{CommonConstants.HvType.AWS, new InventoryAwsQueryBuilder(),
					CommonConstants.HvType.HPE3PAR, new InventoryHpe3ParQueryBuilder(),
					CommonConstants.HvType.HPE_NIMBLE, new InventoryHpeNimbleQueryBuilder(),
					CommonConstants.HvType.HYPERV, new InventoryHypervQueryBuilder(),
					CommonConstants.HvType.NAS, new InventoryNasQueryBuilder(),
					CommonConstants.HvType.NUTANIX, new InventoryNutanixQueryBuilder(),
					CommonConstants.HvType.OFFICE365, new InventoryOffice365QueryBuilder(),
					CommonConstants.HvType.ORACLERMAN, new InventoryOracleRmanQueryBuilder(),
					CommonConstants.HvType.PHYSICAL, new InventoryPhysicalQueryBuilder(),
					CommonConstants.HvType.VCLOUD, new InventoryVcloudQueryBuilder(),
					CommonConstants.HvType.VMWARE, new InventoryVmwareQueryBuilder(),
					CommonConstants.HvType.WASABI, new InventoryWasabiQueryBuilder(),
					CommonConstants.HvType.AZURE, new InventoryAzureQueryBuilder(),
					CommonConstants.HvType.BACKBLAZE, new InventoryBackblazeQueryBuilder(),
					CommonConstants.HvType.S3_COMPATIBLE, new InventoryS3CompatibleQueryBuilder()});

	/** Joins the sub-queries of all hypervisor types into a single UNION ALL.
	 * @param request
	 * @return
	 */
	private String buildFromClause(GetDiscoveryItemListRequest request) {

		// Each builder gets the request's search text; the default template turns non-empty text
		// into a name filter on the :searchText parameter.
		List<String> subQueries = integrations.values().stream().map(item -> item.buildQuery(request.getSearchText())).collect(Collectors.toList());
		return String.join(UNION_ALL, subQueries);
	}

	/**
	 * Returns one page of the union, sorted by the requested column and direction; totalCount is
	 * expected to come from countDiscoveryItems for the same request.
	 */
	@Override
	public List<DiscoveryItemMiningDto> getDiscoveryItems(final GetDiscoveryItemListRequest request, long totalCount) {

		String sort = request.getFilter().getSort();
		// only plain column names may reach the ORDER BY clause
		if (sort == null || !sort.matches("[A-Za-z_][A-Za-z0-9_.]*")) {
			// Falls back to id, the first column the sub-query template selects.
			sort = "id";
		}
		// The union is ordered inside, numbered by the outer select, then cut to the window; for
		// example start 20 and count 10 keep rows 21 to 30.
		StringBuilder queryBuilder = new StringBuilder(SELECT_DISCOVERY_ITEMS_TEMPLATE).append(" ( SELECT * FROM ( ")
				.append(buildFromClause(request)).append(" ) ")
				.append(ORDER_BY + sort + " ")
				.append(request.getFilter().getSortAsc() ? "ASC" : "DESC")
				.append(" ) ) as results ").append("WHERE r__ > :start AND r__ <= :end ");
		Query nativeQuery = sessionFactory.getCurrentSession()
				.createSQLQuery(queryBuilder.toString());
		if (StringUtils.isNotBlank(request.getSearchText())) {
			// The text is bound as given, so any like wildcards must already be part of it.
			nativeQuery.setParameter("searchText", request.getSearchText());
		}
		nativeQuery.setParameter("start", request.getFilter().getStart());
		// The end is capped at the total so a last page is trimmed: start 20, count 10 and total
		// 25 bind end 25.
		nativeQuery.setParameter("end", Math.min(totalCount, request.getFilter().getStart() + request.getFilter().getCount()));
		return nativeQuery.setResultTransformer(new DiscoveryItemInfoTransformer()).list();
	}


	/**
	 * Counts the same union under the same search filter, so the total matches what
	 * getDiscoveryItems pages over.
	 */
	@Override
	public long countDiscoveryItems(final GetDiscoveryItemListRequest request) {

		StringBuilder queryBuilder = new StringBuilder(COUNT_DISCOVERY_ITEMS_TEMPLATE).append(" ( ")
				.append(buildFromClause(request)).append(" ) as counting ");

		Query nativeQuery;

		nativeQuery = sessionFactory.getCurrentSession().createSQLQuery(queryBuilder.toString());
		if (StringUtils.isNotBlank(request.getSearchText())) {
			nativeQuery.setParameter("searchText", request.getSearchText());
		}
		// COUNT(*) yields one row; the code accepts the value as BigInteger or Integer and widens
		// either to long.
		Object o = nativeQuery.list().get(0);
		return (o instanceof BigInteger) ? ((BigInteger) o).longValue() : ((Integer) o).intValue();
	}

	/**
	 * Reads each row by position; the id may arrive as BigInteger or Long and is turned into a
	 * long.
	 */
	private class DiscoveryItemInfoTransformer implements ResultTransformer {

		@Override
		public Object transformTuple(Object[] tuple, String[] aliases) {

			return new DiscoveryItemMiningDto()
					//   id, name, MASTERTENANTVID, TYPE
					.setId((tuple[0] instanceof BigInteger) ? ((BigInteger) tuple[0]).longValue() : ((Long) tuple[0]).longValue())//assuming all inventory types use Long primitives to represent object identifiers
					.setName((String) tuple[1])
					.setMasterVid((String) tuple[2])
					.setType((String) tuple[3]);
		}

		@Override
		public List transformList(List collection) {
			// Rows are already DTOs after transformTuple, so the list is returned unchanged.
			return collection;
		}

	}
}
