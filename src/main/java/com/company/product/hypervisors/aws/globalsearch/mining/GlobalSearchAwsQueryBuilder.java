/*
 * Assembles the AWS part of the global-search mining query as SQL text. The protected and
 * unprotected methods each join two template sub-selects, one for EC2 instances and one for
 * regions, with UNION ALL. The replica query lists AMIs that have savepoints, one row per AMI. It
 * is built from three constants, and its where clause is added only for non-empty search text.
 */
package com.company.product.hypervisors.aws.globalsearch.mining;

import com.company.product.api.constants.ApiConstants;
import com.company.product.hypervisors.aws.constants.AwsConstants;
import com.company.product.services.globalsearch.GlobalSearchConstants;
import com.company.product.services.globalsearch.mining.GlobalSearchHypervisorQueryBuilder;
import com.company.product.utils.CollectionUtils;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * Builds SQL queries for the Global Search feature. Knows how to specify a JOIN and a WHERE clause
 * to perform the mining for the AWS hypervisor.
 */
@Service
public class GlobalSearchAwsQueryBuilder implements GlobalSearchHypervisorQueryBuilder {

    /**
     * Built once when the class loads, with the category, the hypervisor ordinal and the AMI type
     * written in as literals, and uuid and subtype set to empty strings. The opening parenthesis
     * is closed only by GROUP_BY, so the template is valid SQL only with GROUP_BY appended.
     */
    private static final String REPLICA_TEMPLATE = new StringBuilder()
            .append("( SELECT aws.id AS id,")
            .append(" aws.name AS name,")
            .append(" '").append(GlobalSearchConstants.CATEGORY.REPLICA).append("' AS category,")
            .append(" ").append(ApiConstants.HvType.AWS.ordinal()).append(" AS hvType,")
            .append(" '' AS uuid,")
            .append(" '").append(ApiConstants.AWS_TYPE.AWS_AMI).append("' AS type,")
            .append(" '' AS subtype")
            .append(" FROM ").append("aws_Ami").append(" AS aws")
            .append(" join Savepoints sp on aws.id = sp.amiId")
            .toString();
    /**
     * Uses the :searchText parameter, which must be bound only when this clause is present. Only
     * the name is lowercased, so a bound value with uppercase letters never matches.
     */
    private static final String REPLICA_WHERE = " where lower(aws.name) like :searchText";
    /**
     * Folds several savepoints of one AMI into a single row and closes the parenthesis opened in
     * REPLICA_TEMPLATE.
     */
    private static final String GROUP_BY = " group by aws.id, aws.name )";

    @Override
    public String buildQueryForProtected(String searchText) {
        List<String> queries = CollectionUtils.arl(
                buildQueryFromTemplate(
                        true,
                        protectedCategory,
                        "aws_Ec2Instances",
                        ApiConstants.AWS_TYPE.AWS_EC2INSTANCE.toString(),
                        ApiConstants.HvType.AWS.ordinal(),
                        true,
                        searchText
                ),
                buildQueryFromTemplate(
                        false,
                        protectedCategory,
                        "aws_Regions",
                        AwsConstants.TYPE.AWS_REGION.toString(),
                        ApiConstants.HvType.AWS.ordinal(),
                        true,
                        searchText
                )
        );
        // UNION ALL keeps duplicate rows, and instance rows come before region rows.
        return String.join(" UNION ALL ", queries);
    }

    @Override
    public String buildQueryForUnProtected(String searchText) {
        // Rows whose discoveryItemId belongs to a discovery item of type 3 that has a region are
        // left out of the unprotected region sub-query.
        String additionalFilter = "t.discoveryItemId not in (select di.id from aws_DiscoveryItems as di "
                + "join aws_Regions as rg on di.id = rg.discoveryItemId where di.type = 3)";
        List<String> queries = CollectionUtils.arl(
                buildQueryFromTemplate(
                        true,
                        unProtectedCategory,
                        "aws_Ec2Instances",
                        ApiConstants.AWS_TYPE.AWS_EC2INSTANCE.toString(),
                        ApiConstants.HvType.AWS.ordinal(),
                        false,
                        searchText
                ),
                buildQueryFromTemplate(
                        false,
                        unProtectedCategory,
                        "aws_Regions",
                        AwsConstants.TYPE.AWS_REGION.toString(),
                        ApiConstants.HvType.AWS.ordinal(),
                        null,
                        false,
                        additionalFilter,
                        searchText
                )
        );
        return String.join(" UNION ALL ", queries);
    }

    @Override
    public String buildReplicaQuery(String searchText) {
        // For null or empty text no where clause is added, so searchText "" gives REPLICA_TEMPLATE
        // + GROUP_BY and lists every AMI that has a savepoint.
        return REPLICA_TEMPLATE +
                (!StringUtils.isEmpty(searchText) ? REPLICA_WHERE : StringUtils.EMPTY)
                + GROUP_BY;
    }
}
