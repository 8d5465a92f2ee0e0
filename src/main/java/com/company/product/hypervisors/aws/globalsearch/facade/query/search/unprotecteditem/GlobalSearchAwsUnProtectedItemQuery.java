/*
 * Supplies the global-search queries for AWS items that have no protection. It returns one SQL
 * string for EC2 instances and one for regions, and both are built by shared helpers from a table
 * name, an item type, the hypervisor type and the search text.
 */
package com.company.product.hypervisors.aws.globalsearch.facade.query.search.unprotecteditem;

import com.company.product.api.constants.ApiConstants;
import com.company.product.hypervisors.aws.constants.AwsConstants;
import com.company.product.services.globalsearch.facade.query.search.GlobalSearchCategoryQuery;
import com.company.product.utils.CollectionUtils;

import java.util.List;

public class GlobalSearchAwsUnProtectedItemQuery implements GlobalSearchCategoryQuery {

    @Override
    public List<String> buildSqlQueries(String searchText) {
        // The instance query comes first and the region query second, and both get the same
        // searchText.
        return CollectionUtils.arl(
                buildSqlQueryFindUnProtectedInstances(searchText),
                buildSqlQueryFindUnProtectedRegions(searchText)
        );
    }

    private String buildSqlQueryFindUnProtectedInstances(String searchText) {
        // The null and false arguments are passed unchanged to the helper, which builds the
        // instance query.
        return buildSqlQueryFindVmsByBackupOrReplicationJobs(
                "aws_Ec2Instances",
                ApiConstants.AWS_TYPE.AWS_EC2INSTANCE.toString(),
                ApiConstants.HvType.AWS.toString(),
                searchText,
                null,
                false);
    }

    private String buildSqlQueryFindUnProtectedRegions(String searchText) {
        // Leaves out region rows whose discoveryItemId matches a discovery item of type 3 that is
        // joined to a region; the filter refers to the outer row by the alias t.
        String additionalFilter = "t.discoveryItemId not in (select di.id from aws_DiscoveryItems as di "
                + "join aws_Regions as rg on di.id = rg.discoveryItemId where di.type = 3)";
        return buildSqlQueryFindItemsByBackupOrReplicationJobs(
                "aws_Regions",
                AwsConstants.TYPE.AWS_REGION.toString(),
                ApiConstants.HvType.AWS.toString(),
                searchText,
                null,
                false,
                additionalFilter);
    }

}
