package com.company.product.services.monitoring.alert.core;

import com.company.product.api.services.monitoring.alert.dto.AlertTemplateDto;
import com.company.product.api.services.monitoring.alert.dto.AlertTemplateSummaryDto;
import com.company.product.constants.CommonConstants;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.monitoring.alert.core.call.AlertTemplateStateRequest;
import com.company.product.services.monitoring.alert.core.call.AlertTemplatesRequest;
import com.company.product.services.monitoring.alert.core.call.AlertTemplatesResponse;
import com.company.product.services.monitoring.alert.core.call.SaveAlertTemplateRequest;
import com.company.product.services.monitoring.alert.core.exception.AlertTemplateServiceException;
import com.company.product.services.monitoring.alert.core.integration.AlertTemplateServiceIntegration;
import com.company.product.services.util.logging.Alerter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * This class is service for Alert Templates Used In Monitoring Service.
 *
 *
 */
@Service("AlertTemplateService")
public class AlertTemplateService
{

   /**
    * Alerter used for this service.
    */
   @Autowired
   @Qualifier("AlerterMonitoring")
   private Alerter alerter;

   /**
    * Chooses the per-hypervisor integration that does the real work in each method below.
    */
   @Autowired
   private IntegrationLocatorService integrationLocatorService;

   /**
    * Saves alert template object.
    *
    * @param request alert template object for save
    * @throws AlertTemplateServiceException
    */
   public void saveAlertTemplate( final SaveAlertTemplateRequest request ) throws AlertTemplateServiceException
   {
      try
      {
         // The integration is chosen by the hvType carried in the request, not passed as a
         // separate argument.
         integrationLocatorService.getIntegrations( AlertTemplateServiceIntegration.class )
            .get( request.getHvType() )
            .save( request );
      }
      catch ( Throwable t )
      {
         // Catching Throwable covers Errors and lookup failures as well. Each failure is reported
         // to the alerter and then rethrown as AlertTemplateServiceException.
         alerter.error( t );
         throw new AlertTemplateServiceException( t );
      }
   }

   /**
    * Return AlertTemplate object for vid.
    *
    * @param vid  alert template item unique key
    * @param hvType required hypervisor type for item
    * @return AlertTemplate
    * @throws AlertTemplateServiceException
    */
   public AlertTemplateDto getAlertTemplate( final String vid, final CommonConstants.HvType hvType ) throws
      AlertTemplateServiceException
   {
      try
      {
         return integrationLocatorService.getIntegrations( AlertTemplateServiceIntegration.class )
            .get( hvType )
            .getAlertTemplate( vid );
      }
      catch ( Throwable t )
      {
         alerter.error( t );
         throw new AlertTemplateServiceException( t );
      }
   }

   /**
    * Returns summary info for alert template item for requested service item
    *
    * @param hvType for filter alert template item
    * @return summary info for alert template item for requested service item
    * @throws AlertTemplateServiceException
    */
   public AlertTemplateSummaryDto getAlertTemplateSummary( final CommonConstants.HvType hvType ) throws
      AlertTemplateServiceException
   {
      try
      {
         return integrationLocatorService.getIntegrations( AlertTemplateServiceIntegration.class )
            .get( hvType )
            .getAlertTemplateSummary();
      }
      catch ( Throwable t )
      {
         alerter.error( t );
         throw new AlertTemplateServiceException( t );
      }
   }

   /**
    * Update AlertTemplate object state.
    *
    * @param request needed update fields
    * @throws AlertTemplateServiceException
    */
   public void setAlertTemplateState( final AlertTemplateStateRequest request ) throws AlertTemplateServiceException
   {
      try
      {
         // The vid and enable flag are passed through unchanged; this method does not check them.
         integrationLocatorService.getIntegrations( AlertTemplateServiceIntegration.class )
            .get( request.getHvType() )
            .updateAlertTemplateState( request.getVid(), request.getEnable() );
      }
      catch ( Throwable t )
      {
         alerter.error( t );
         throw new AlertTemplateServiceException( t );
      }
   }

   /**
   * Deletes all selected Alert Templates.
   *
   * @param vids keys of selected AlertTemplates
   * @throws AlertTemplateServiceException
   */
   public void deleteAlertTemplate( final String[] vids, final CommonConstants.HvType hvType ) throws
      AlertTemplateServiceException
   {
      try
      {
         // The vids array is forwarded unchanged, so null or empty arrays are left to the
         // integration to handle.
         integrationLocatorService.getIntegrations( AlertTemplateServiceIntegration.class )
            .get( hvType )
            .deleteAlertTemplate( vids );
      }
      catch ( Throwable t )
      {
         alerter.error( t );
         throw new AlertTemplateServiceException( t );
      }
   }

   /**
    * Return AlertTemplatesResponse for AlertTemplatesRequest with list of AlertTemplateDto objects into
    * Itemsfield.
    *
    * @param alertTemplatesRequest
    * @return AlertTemplatesResponse with Item field containing list of Alert Templates.
    * @throws AlertTemplateServiceException
    */
   public AlertTemplatesResponse listAlertTemplates( final AlertTemplatesRequest alertTemplatesRequest ) throws
      AlertTemplateServiceException
   {
      try
      {
         return integrationLocatorService
            .getIntegrations( AlertTemplateServiceIntegration.class )
            .get( alertTemplatesRequest.getHvType() )
            .listAlertTemplates( alertTemplatesRequest );
      }
      catch ( Throwable t )
      {
         alerter.error( t );
         throw new AlertTemplateServiceException( t );
      }
   }

   /**
    * Returns integer that represents the count of all alert template items; 0 if the lookup fails.
    *
    * @param hvType integration where will be executed
    * @return value integer that represents the count of all alert template items
    */
   public Integer getAlertTemplateCount( final CommonConstants.HvType hvType )
   {
      // Starts at 0, so a failed lookup returns 0 and callers cannot tell it apart from an empty
      // list. If the integration returns null, null is returned.
      Integer totalCount = 0;
      try
      {
         totalCount = integrationLocatorService.getIntegrations( AlertTemplateServiceIntegration.class )
            .get( hvType )
            .getAlertTemplateCount();
      }
      catch ( Throwable t )
      {
         // The failure is only logged here and not rethrown, unlike the other methods in this
         // class.
         alerter.error( t );
      }

      return totalCount;
   }

   /**
    * Retrieves a boolean if vid is used in alert template.
    *
    * @param vid item key
    * @param hvType
    * @return true if vid is in template, false otherwise
    * @throws AlertTemplateServiceException if operation fails.
    */
   public boolean isAlertTemplateItem( final String vid, final CommonConstants.HvType hvType ) throws
      AlertTemplateServiceException
   {
      try
      {
         return integrationLocatorService
            .getIntegrations( AlertTemplateServiceIntegration.class )
            .get( hvType )
            .isAlertTemplateItem( vid );
      }
      catch ( Throwable t )
      {
         // The failure is not sent to the alerter here; the caller receives only the wrapped
         // exception.
         throw new AlertTemplateServiceException( t );
      }
   }
}
