/*
 * Builds and runs native SQL over the VMware alert template, container, object and rule tables
 * through the current Hibernate session. The main path, getAlertTemplatesByCriteria, turns filter
 * criteria into one WHERE text and one parameter map. It appends both to a paged query and a count
 * query, binds the same parameters to each, then maps raw rows into AlertTemplateDto objects with
 * a total count. The smaller methods read distinct source ids or VIDs from the container and
 * object tables, which match the lists the SOURCE_NAME criterion takes, or count the rules of one
 * template. Every method uses sessionFactory.getCurrentSession(), so each relies on its
 * @Transactional boundary for an open session.
 */
package com.company.product.hypervisors.vmware.monitoring.alert.core.dao;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.monitoring.alert.dto.AlertTemplateDto;
import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.hypervisors.vmware.monitoring.alert.core.model.AlertTemplate;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.annotations.NN;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.core.dao.ListResult;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.monitoring.alert.core.filter.AlertTemplateFilter;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.SessionFactory;
import org.hibernate.query.NativeQuery;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Dao for multiple table (alert templates, containers, objects, rules) query
 *
 */
@Repository
public class AlertTemplateDao {

    //NOTE: this query not include filter by rules
    protected static final String NATIVE_QUERY_ALERT_TEMPLATE =
            "select distinct a.id, a.name, a.added, a.enabled, a.severity, a.updated " +
                    "from VMWARE_ALERTTEMPLATES as a ";

    /**
     * COUNT(distinct a.id) keeps the total at one per template even when the left joins repeat a
     * template once per matching container or object row. This query gets the same joins and WHERE
     * text as the page query, but no ORDER BY or LIMIT.
     */
    protected static final String NATIVE_QUERY_COUNT_ALERT_TEMPLATE =
            "select COUNT(distinct a.id) from VMWARE_ALERTTEMPLATES as a ";

    /**
     * Injected factory that every method reads the current session from, so calls must run inside
     * a transaction, which the annotations open.
     */
    @Autowired
    private SessionFactory sessionFactory;

    /**
     * Retrieves a list of alert template from alerttemplates table.
     * To deal with the AlertTemplateFilter.SOURCE_NAME criteria, should pass the hostIds, vmIds and datastoreIds
     * list of sourceId at first, this will merge multiple queries into one.
     *
     * @param filter        list sort filter
     * @param hostdIds     list host sourceId
     * @param vmIds   list vm sourceId
     * @param dataStoreIds list datastore sourceId
     * @return ListResult list and total count of alerttemplates
     */
    @SuppressWarnings ("unchecked")
    @Transactional (readOnly = true, noRollbackFor = {Throwable.class})
    public ListResult getAlertTemplatesByCriteria(@NN Filter filter, @NN List<Long> hostdIds, @NN List<Long> vmIds, @NN List<Long> dataStoreIds) {

        // The two builders start from different SELECT heads but must receive identical joins and
        // WHERE text, or the total would not describe the pages returned.
        StringBuilder queryBuilder = new StringBuilder(NATIVE_QUERY_ALERT_TEMPLATE);
        StringBuilder queryCountBuilder = new StringBuilder(NATIVE_QUERY_COUNT_ALERT_TEMPLATE);
        // Collects the conditions from all criteria; whether it is still empty decides if the next
        // condition starts with WHERE or AND.
        StringBuilder whereClausesBuider = new StringBuilder();

        // Named parameters shared by both queries; if two criteria of the same kind appear, the
        // later value replaces the earlier under the same key.
        Map<String, Object> paramMap = new HashMap<>();
        // The ac and ao aliases used by the SOURCE_NAME clauses exist only when these joins are
        // added, so each join is guarded by the same emptiness test as its clause. Being left
        // joins, they keep templates with no matching container or object rows.
        if (!hostdIds.isEmpty()) {
            String sJoinContainer = "left join VMWARE_ALERTCONTAINERS as ac on ac.ALERTID = a.ID ";
            queryBuilder.append(sJoinContainer);
            queryCountBuilder.append(sJoinContainer);
        }
        if (!vmIds.isEmpty() || !dataStoreIds.isEmpty()) {
            String sJoinObject = "left join VMWARE_ALERTOBJECTS as ao on ao.ALERTID = a.ID ";
            queryBuilder.append(sJoinObject);
            queryCountBuilder.append(sJoinObject);
        }

        // Each criterion adds at most one condition, and conditions are joined with AND in the
        // order the filter lists them.
        for (FilterCriterion criterion : filter.getCriteria()) {
            Object fieldValue = criterion.getValue();
            List<Object> fieldValues = criterion.getValues();

            // The criterion name is mapped to an AlertTemplateFilter constant; a constant with no
            // case below reaches the default branch and throws.
            AlertTemplateFilter filterName = AlertTemplateFilter.getByValue(criterion.getName());
            switch (filterName) {
                case NAME:
                    if (whereClausesBuider.toString().isEmpty()) {
                        whereClausesBuider.append("WHERE ");
                    } else {
                        whereClausesBuider.append("AND ");
                    }
                    whereClausesBuider.append("lower(a.name) like :name ");
                    // Case-insensitive substring match: a value "Cpu" becomes the pattern "%cpu%",
                    // compared against the lowercased name.
                    paramMap.put("name", "%" + fieldValue.toString().toLowerCase() + "%");
                    break;
                // Ignores the criterion value and uses the pre-collected id lists; each non-empty
                // list adds one OR branch, and the group is wrapped in parentheses so it binds as
                // a single AND term.
                case SOURCE_NAME:
                    String subClauses = "";
                    if (!hostdIds.isEmpty()) {
                        subClauses = "(ac.isMonitored = true and ac.sourceId in (:hostIds)) ";
                        paramMap.put("hostIds", hostdIds);
                    }
                    if (!vmIds.isEmpty()){
                        // OR is prefixed only when an earlier branch exists, so hosts plus VMs
                        // give "(host branch) OR (vm branch)".
                        subClauses += subClauses.isEmpty() ? "" : "OR ";
                        subClauses += "(ao.sourceId in (:vmIds) and ao.sourceType = :vmType) ";
                        paramMap.put("vmIds", vmIds);
                        // Source type is compared as the enum ordinal, so reordering
                        // VmwareConstants.TYPE would change which rows match.
                        paramMap.put("vmType", VmwareConstants.TYPE.VM.ordinal());
                    }
                    if (!dataStoreIds.isEmpty()){
                        subClauses += subClauses.isEmpty() ? "" : "OR ";
                        subClauses += "(ao.sourceId in (:datastoreIds) and ao.sourceType = :datastoreType) ";
                        paramMap.put("datastoreIds", dataStoreIds);
                        paramMap.put("datastoreType", VmwareConstants.TYPE.VMWARE_DATASTORE.ordinal());
                    }
                    // When all three lists are empty no condition is added, and the SOURCE_NAME
                    // criterion then narrows nothing.
                    if (!subClauses.isEmpty()) {
                        if (whereClausesBuider.toString().isEmpty()) {
                            whereClausesBuider.append("WHERE ");
                        } else {
                            whereClausesBuider.append("AND ");
                        }
                        whereClausesBuider.append("(" + subClauses + ")");
                    }
                    break;
                case STATE:
                    if (whereClausesBuider.toString().isEmpty()) {
                        whereClausesBuider.append("WHERE ");
                    } else {
                        whereClausesBuider.append("AND ");
                    }
                    // Binds the criterion's whole value list to an IN over the enabled column,
                    // which holds the STATE.
                    whereClausesBuider.append("a.enabled in :enableds ");
                    paramMap.put("enableds", fieldValues);
                    break;
                case SEVERITY:
                    if (whereClausesBuider.toString().isEmpty()) {
                        whereClausesBuider.append("WHERE ");
                    } else {
                        whereClausesBuider.append("AND ");
                    }
                    // Severity is matched against the raw stored values, the same numbers later
                    // used as indexes into MONITORING_ALERT_SEVERITY.
                    whereClausesBuider.append("a.severity in :severities ");
                    paramMap.put("severities", fieldValues);
                    break;
                case ADDED:
                    if (whereClausesBuider.toString().isEmpty()) {
                        whereClausesBuider.append("WHERE ");
                    } else {
                        whereClausesBuider.append("AND ");
                    }
                    // Inclusive range in epoch milliseconds; the values list must hold two
                    // DateTime entries, start then finish, or the cast or get throws.
                    whereClausesBuider.append("a.added >= :start and a.added <= :finish ");
                    paramMap.put("start", ((DateTime) fieldValues.get(0)).getMillis());
                    paramMap.put("finish", ((DateTime) fieldValues.get(1)).getMillis());
                    break;
                case UPDATED:
                    if (whereClausesBuider.toString().isEmpty()) {
                        whereClausesBuider.append("WHERE ");
                    } else {
                        whereClausesBuider.append("AND ");
                    }
                    // Same two-bound shape as ADDED, with its own parameter names so both ranges
                    // can be applied together.
                    whereClausesBuider.append("a.updated >= :uStart and a.updated <= :uFinish ");
                    paramMap.put("uStart", ((DateTime) fieldValues.get(0)).getMillis());
                    paramMap.put("uFinish", ((DateTime) fieldValues.get(1)).getMillis());
                    break;
                default:
                    throw new FeatureNotSupportedException("unsupported filter: " + filterName);
            }
        }
        // Appended only when some condition was built, so a filter with no criteria yields
        // unconditioned queries.
        if (!whereClausesBuider.toString().isEmpty()) {
            queryBuilder.append(whereClausesBuider.toString());
            queryCountBuilder.append(whereClausesBuider.toString());
        }

        //STATE is stored in the 'enabled' column
        String sortColumn = (AlertTemplateFilter.STATE.getField().equals(filter.getSorts().get(0)) ?
                "enabled" : filter.getSorts().get(0));
        //the sort column is written into the SQL text, so only plain identifiers are accepted
        if (!sortColumn.matches("[A-Za-z_][A-Za-z0-9_]*")) {
            // Rejects any sort name that is not a single identifier, before it reaches the ORDER
            // BY text.
            throw new FeatureNotSupportedException("unsupported sort: " + sortColumn);
        }
        // Only the first sort field and first direction are used, so filter.getSorts() and
        // getSortsAsc() must not be empty.
        queryBuilder.append("order by a." + sortColumn + " ");
        queryBuilder.append(filter.getSortsAsc().get(0) ? "asc " : "desc ");
        // Paging applies only to the page query; for example, count 20 and start 40 return rows 41
        // to 60 of the sorted result.
        queryBuilder.append("limit " + filter.getCount() + " offset " + filter.getStart() + ";");

        // Native queries refer to table and column names in the database, not to entity mappings.
        NativeQuery query = sessionFactory.getCurrentSession().createSQLQuery(queryBuilder.toString());
        NativeQuery countQuery = sessionFactory.getCurrentSession().createSQLQuery(queryCountBuilder.toString());
        // Each map key has its placeholder in the shared WHERE text, so binding every entry to
        // both queries leaves no placeholder unbound.
        for (Map.Entry<String,Object> map : paramMap.entrySet()) {
            query.setParameter(map.getKey(), map.getValue());
            countQuery.setParameter(map.getKey(), map.getValue());
        }

        // Each row is an Object[] in the SELECT column order, and the casts below depend on that
        // order.
        List<Object> dataList = query.list();
        List<AlertTemplateDto> list = new ArrayList<>(dataList.size());
        for (int i = 0; i < dataList.size(); i++) {
            Object o = dataList.get(i);
            Object[] chunk = (Object[])o;
            //chunk: ID, NAME, ADDED, ENABLED, SEVERITY, UPDATED
            String vid = InventoryTypeService.toVid(new AlertTemplate().setId(((Number) chunk[0]).longValue()));
            // A stored "true" maps to ENABLED and anything else to DISABLED; severity 2 selects
            // the third MONITORING_ALERT_SEVERITY constant; a null updated stays null, while added
            // is read as a BigInteger.
            AlertTemplateDto alertTemplateDto = new AlertTemplateDto()
                    .setVid(vid)
                    .setName(chunk[1].toString())
                    .setAdded(new DateTime(((BigInteger) chunk[2]).longValue()))
                    .setState((Boolean.valueOf(chunk[3].toString())) ?
                            ApiConstants.MONITORING_ALERT_STATE.ENABLED : ApiConstants.MONITORING_ALERT_STATE.DISABLED)
                    .setSeverity(ApiConstants.MONITORING_ALERT_SEVERITY.values()[((Number) chunk[4]).intValue()])
                    .setUpdated((chunk[5] != null) ? new DateTime(((BigInteger) chunk[5]).longValue()) : null);

            list.add(alertTemplateDto);
        }


        // The total comes from the count query and ignores paging, so it can exceed the size of
        // the returned list.
        int totalCount = ((Number) countQuery.uniqueResult()).intValue();

        return new ListResult(totalCount, list);
    }

    /**
     * Return list of unique alert container ids(source id) which is actively monitoring.
     *
     * @return list of unique monitored alert container ids
     */
    @Transactional
    public List<Long> getAlertContainerIds() {
        // Applies the same isMonitored = true condition that the SOURCE_NAME host branch adds.
        String sQuery = "Select distinct ac.sourceId " +
                "from vmware_AlertContainers ac where ac.isMonitored = true ORDER BY ac.id";

        NativeQuery nativeQuery = sessionFactory.getCurrentSession().createSQLQuery(sQuery);
        List<Object> dataList = nativeQuery.list();
        List<Long> list = new ArrayList<>(dataList.size());
        for (Object obj : dataList) {
            // Going through Number accepts whatever numeric type the driver returns for the
            // column.
            list.add(((Number) obj).longValue());
        }

        return list;
    }

    /**
     * Return list of unique alert object ids(source id) per given type
     *
     * @param type : source type of the alert objects
     * @return list of unique alert object ids per type
     */
    @Transactional
    public List<Long> getAlertObjectIds(final @NN VmwareConstants.TYPE type) {
        // Matches on the type's ordinal, the same encoding SOURCE_NAME binds for vmType and
        // datastoreType.
        String sQuery = "Select distinct ao.sourceId " +
                "from vmware_AlertObjects ao where ao.sourceType = :sourceType ORDER BY ao.id";

        NativeQuery nativeQuery = sessionFactory.getCurrentSession().createSQLQuery(sQuery)
                .setParameter("sourceType", type.ordinal());
        List<Object> dataList = nativeQuery.list();
        List<Long> list = new ArrayList<>(dataList.size());
        for (Object obj : dataList) {
            list.add(((Number) obj).longValue());
        }

        return list;
    }

    /**
     * Return count of rules in specific alert template (Optional with specific active flag).
     *
     * @param alertVid   string of alert in vid format
     * @param isActive alert rule active flag
     * @return count of rule in specific alert template
     */
    @Transactional
    public int countRuleInAlertTemplate(@NN final String alertVid, final @N Boolean isActive) {
        // The template is looked up by the numeric id taken from the VID, because rules store
        // alertId, not the VID.
        Long alertId = InventoryTypeService.getIdFromVid(alertVid);
        String sQuery = "select count(r.id) from vmware_AlertRules r where r.alertId = :alertId ";
        // With a null isActive the condition is left out and all rules of the template are
        // counted; the same null test guards the binding below, so the placeholder and its
        // parameter stay in step.
        if(isActive != null) {
            sQuery += "and r.active = :isActive";
        }
        NativeQuery nativeQuery = sessionFactory.getCurrentSession().createSQLQuery(sQuery).setParameter("alertId", alertId);
        if(isActive != null) {
            nativeQuery.setParameter("isActive", isActive);
        }
        // COUNT returns one row, so uniqueResult yields a single number.
        return ((Number)nativeQuery.uniqueResult()).intValue();
    }

    /**
     * get list of unique alert object VID
     */
    @Transactional
    public List<String> getAlertObjectVids () {
        // Unlike the container query, object VIDs are not filtered by any monitoring flag.
        String sQuery = "Select distinct ao.sourceVid from vmware_AlertObjects ao";
        NativeQuery nativeQuery = sessionFactory.getCurrentSession().createSQLQuery(sQuery);
        List<Object> dataList = nativeQuery.list();
        List<String> list = new ArrayList<>(dataList.size());
        for (Object obj : dataList) {
            list.add(obj.toString());
        }
        return list;
    }

    /**
     * get list of unique monitored alert container VID
     */
    @Transactional
    public List<String> getAlertContainerVids () {
        // Only containers with isMonitored = true contribute a VID.
        String sQuery = "Select distinct ac.sourceVid from vmware_AlertContainers ac where ac.isMonitored = true ";
        NativeQuery nativeQuery = sessionFactory.getCurrentSession().createSQLQuery(sQuery);
        List<Object> dataList = nativeQuery.list();
        List<String> list = new ArrayList<>(dataList.size());
        for (Object obj : dataList) {
            list.add(obj.toString());
        }
        return list;
    }
}
