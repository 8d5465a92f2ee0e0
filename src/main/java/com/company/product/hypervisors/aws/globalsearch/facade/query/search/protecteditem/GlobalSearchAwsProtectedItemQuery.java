/*
 * Builds the SQL strings that global search runs to find AWS EC2 instances and regions that are
 * covered by a backup or replication job. Each string comes from a shared helper in the category
 * query interface, given the AWS table name, item type and hypervisor type.
 */
package com.company.product.hypervisors.aws.globalsearch.facade.query.search.protecteditem;

import com.company.product.api.constants.ApiConstants;
import com.company.product.hypervisors.aws.constants.AwsConstants;
import com.company.product.services.globalsearch.facade.query.search.GlobalSearchCategoryQuery;
import com.company.product.utils.CollectionUtils;

import java.util.List;

/**
 * Class provides methods to build queries retrieving protected resources (instances and regions)
 * filtered by the specified searchText
 */
public class GlobalSearchAwsProtectedItemQuery implements GlobalSearchCategoryQuery
{
    @Override
    public List<String> buildSqlQueries(String searchText)
    {
        // The result always holds two queries, in a fixed order: instances first, then regions.
        return CollectionUtils.arl(
            buildSqlQueryFindProtectedInstances(searchText),
            buildSqlQueryFindProtectedRegions(searchText)
        );
    }

    private String buildSqlQueryFindProtectedInstances(String searchText)
    {
        // Instances go through the VM-oriented helper. Regions, below, use the generic item helper
        // instead, with the same null and true trailing arguments.
        return buildSqlQueryFindVmsByBackupOrReplicationJobs(
            "aws_Ec2Instances",
            ApiConstants.AWS_TYPE.AWS_EC2INSTANCE.toString(),
            ApiConstants.HvType.AWS.toString(),
            searchText,
            null,
            true
        );
    }

    private String buildSqlQueryFindProtectedRegions(String searchText)
    {
        // The region type comes from AwsConstants, whereas the instance type above comes from
        // ApiConstants.
        return buildSqlQueryFindItemsByBackupOrReplicationJobs(
            "aws_Regions",
            AwsConstants.TYPE.AWS_REGION.toString(),
            ApiConstants.HvType.AWS.toString(),
            searchText,
            null,
            true
        );
    }
}
