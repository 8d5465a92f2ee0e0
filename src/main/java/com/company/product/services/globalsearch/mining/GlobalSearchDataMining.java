/*
 * Defines what each search category contributes: a SQL subquery for the DAO's union, plus default
 * hooks that turn raw hvType, type and subtype values into strings, bind extra parameters and
 * attach extra details. The last two hooks do nothing by default.
 */
package com.company.product.services.globalsearch.mining;

import com.company.product.constants.CommonConstants;
import com.company.product.services.globalsearch.mining.dto.GlobalDataItemDto;
import com.company.product.services.globalsearch.mining.dto.call.GetGlobalDataItemRequest;

import org.hibernate.query.Query;

public interface GlobalSearchDataMining {
    String UNION_ALL = " UNION ALL ";

    String buildQuery(String searchText);

    /**
     * Accepts the enum itself, an ordinal as Integer, or a String holding either an ordinal or an
     * enum value. For example, "2" gives values()[2], while a non-numeric or out-of-range string
     * falls back to getByValue. Any other input, including null, yields an empty string.
     */
    default String convertToHvTypeString(Object hvTypeObj){
        String hvType = "";
        if (hvTypeObj instanceof CommonConstants.HvType) {
            hvType = hvTypeObj.toString();
        } else if (hvTypeObj instanceof Integer) {
            hvType = CommonConstants.HvType.values()[(int) hvTypeObj].toString();
        } else if (hvTypeObj instanceof String) {
            try {
                hvType = CommonConstants.HvType.values()[Integer.parseInt((String) hvTypeObj)].toString();
            } catch (Throwable ignored) {
                CommonConstants.HvType byValue = CommonConstants.HvType.getByValue((String) hvTypeObj);
                hvType = byValue != null ? byValue.toString() : "";
            }
        }
        return hvType;
    }

    default String convertType(Object type){
        return (String) type;
    }

    default String convertSubType(Object subType){
        return (String) subType;
    }

    default void setExtraParameter(GetGlobalDataItemRequest request, Query query){}

    default void setSpecificInfo(GlobalDataItemDto globalDataItemDto){}
}
