/*
 * Routes alert history reads and dismissals to the AlertHistoryServiceIntegration registered for
 * the requested hypervisor type. Each method asks the integration locator for the integrations of
 * that interface, looks one up by HvType and delegates to it. Any Throwable from the lookup or the
 * call, Errors included, is logged through the monitoring alerter and rethrown wrapped, so each
 * method exposes a single checked exception type.
 */
package com.company.product.services.monitoring.alert.core;

import com.company.product.api.services.monitoring.alert.AlertHistoryManagementException;
import com.company.product.api.services.monitoring.alert.dto.AlertHistorySummaryDto;
import com.company.product.constants.CommonConstants;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.monitoring.alert.core.call.AlertHistoriesRequest;
import com.company.product.services.monitoring.alert.core.call.AlertHistoriesResponse;
import com.company.product.services.monitoring.alert.core.exception.AlertHistoryServiceException;
import com.company.product.services.monitoring.alert.core.integration.AlertHistoryServiceIntegration;
import com.company.product.services.util.logging.Alerter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * This class is service for Alert Items Used In Monitoring Service
 *
 *
 */
@Service("AlertHistoryService")
public class AlertHistoryService
{

   /**
    * Alerter used for this service.
    */
   @Autowired
   @Qualifier("AlerterMonitoring")
   private Alerter alerter;

   /**
    * Supplies the integrations keyed by hypervisor type; every method resolves its target through
    * it on each call instead of keeping a reference.
    */
   @Autowired
   private IntegrationLocatorService integrationLocatorService;

   /**
    * Returns AlertHistorySummaryDto instance.
    *
    * @return AlertHistorySummaryDto instance.
    * @throws AlertHistoryServiceException
    */
   public AlertHistorySummaryDto getAlertHistorySummary( final CommonConstants.HvType hvType ) throws
      AlertHistoryServiceException
   {
      try
      {
         return integrationLocatorService.getIntegrations( AlertHistoryServiceIntegration.class )
            .get( hvType )
            .getAlertHistorySummary();
      }
      catch ( Throwable t )
      {
         // The failure is logged before it is wrapped, so it is recorded even if the caller
         // discards the wrapped exception.
         alerter.error( t );
         throw new AlertHistoryServiceException( t );
      }
   }

   /**
    * Dismissing alert history
    *
    * @param vids alert history item unique keys
    * @throws AlertHistoryServiceException
    */
   public void dismissAlertHistory( final String[] vids, final CommonConstants.HvType hvType ) throws
      AlertHistoryServiceException
   {
      try
      {
         // vids are passed on unchanged; no null or empty check is made here, so that case is left
         // to the integration.
         integrationLocatorService.getIntegrations( AlertHistoryServiceIntegration.class )
            .get( hvType )
            .dismissAlertHistory( vids );
      }
      catch ( Throwable t )
      {
         alerter.error( t );
         throw new AlertHistoryServiceException( t );
      }
   }

   /**
    * Return AlertHistoriesResponse for AlertHistoriesRequest with list of AlertHistoryEntry objects into
    * Itemsfield.
    *
    * @param alertHistoriesRequest
    * @return AlertHistoriesResponse with Item field containing list of Alert Histories.
    * @throws AlertHistoryManagementException
    */
   public AlertHistoriesResponse listAlertHistories( final AlertHistoriesRequest alertHistoriesRequest ) throws
      AlertHistoryManagementException
   {
      try
      {
         // The hypervisor type is read from the request itself, so a null request fails here with
         // a NullPointerException, which is then wrapped like any other error.
         return integrationLocatorService
            .getIntegrations( AlertHistoryServiceIntegration.class )
            .get( alertHistoriesRequest.getHvType() )
            .listAlertHistories( alertHistoriesRequest );
      }
      catch ( Throwable t )
      {
         alerter.error( t );
         // Unlike the other two methods, failures here surface as AlertHistoryManagementException,
         // so callers must catch that type.
         throw new AlertHistoryManagementException( t );
      }
   }
}
