/*
 * Base for report-creating operations. It only holds a BrandingResolver and a GenericResolver,
 * which Spring injects by field for subclasses.
 */
package com.company.product.services.reporting.core.operations;

import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.core.dao.GenericResolver;

import org.springframework.beans.factory.annotation.Autowired;

public class AbstractCreateReportOperation {

    @Autowired
    protected BrandingResolver brandingResolver;

    @Autowired
    protected GenericResolver gr;

}
