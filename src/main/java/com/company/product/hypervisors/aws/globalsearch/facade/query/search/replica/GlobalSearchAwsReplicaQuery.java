package com.company.product.hypervisors.aws.globalsearch.facade.query.search.replica;

import com.company.product.api.constants.ApiConstants;
import com.company.product.services.globalsearch.facade.query.search.GlobalSearchCategoryQuery;
import com.company.product.utils.CollectionUtils;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class GlobalSearchAwsReplicaQuery implements GlobalSearchCategoryQuery {

    @Override
    public List<String> buildSqlQueries(String searchText) {
        return CollectionUtils.arl(
                buildSqlQueryFindInstanceReplicas(searchText)
        );
    }

    private String buildSqlQueryFindInstanceReplicas(String searchText) {
        StringBuilder rawQuery = new StringBuilder();
        // The inner join keeps a row only for savepoints that belong to an AMI.
        // The group by below folds several savepoints of one AMI into a single row.
        rawQuery.append(" select aws.id as id, aws.name as name,")
                .append(" '" + ApiConstants.AWS_TYPE.AWS_AMI.toString() + "' as type, '"
                        + ApiConstants.HvType.AWS.toString() + "' as hvtype")
                .append(" from ")
                .append("aws_Ami")
                .append(" as aws inner join Savepoints sp on aws.id = sp.amiId");
        // The filter is added only for non-null, non-empty text, so :searchText must be bound only
        // then. Savepoints without an AMI never appear, with or without a filter.
        if (!StringUtils.isEmpty(searchText)) {
            rawQuery.append(" where lower(aws.name) like :searchText");
        }
        rawQuery.append(" group by aws.id, aws.name ");
        return rawQuery.toString();
    }
}
