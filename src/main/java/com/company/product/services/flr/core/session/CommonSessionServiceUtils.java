/*
 * Translates the services-layer item-recovery application type into the plugin API enum constant
 * of the same name, and fails for any type not listed in the switch.
 */
package com.company.product.services.flr.core.session;

import com.company.product.api.plugin.features.flr.FlrConstants;
import com.company.product.services.flr.core.ItemRecoveryServiceException;
import com.company.product.services.i18n.Lang;

public final class CommonSessionServiceUtils {

   private CommonSessionServiceUtils() {}

   /**
    * Converts application type to plugin enum application type
    *
    * @return targetApplicationType
    * @throws ItemRecoveryServiceException if applicationType is unknown
    */
   public static FlrConstants.APP_TYPE convertApplicationType(com.company.product.services.flr.FlrConstants.APP_TYPE applicationType)
         throws ItemRecoveryServiceException {
      // Seven types map one to one by name; for example, services SHARE_POINT becomes plugin
      // SHARE_POINT. Any other constant reaches default and throws ItemRecoveryServiceException
      // with the localized unknown-type message. A null argument fails in the switch itself with a
      // NullPointerException.
      FlrConstants.APP_TYPE targetApplicationType;
      switch (applicationType) {
         case ONE_DRIVE:
            targetApplicationType = FlrConstants.APP_TYPE.ONE_DRIVE;
            break;
         case SHARE_POINT:
            targetApplicationType = FlrConstants.APP_TYPE.SHARE_POINT;
            break;
         case O365_GROUP:
            targetApplicationType = FlrConstants.APP_TYPE.O365_GROUP;
            break;
         case O365_TEAMS:
            targetApplicationType = FlrConstants.APP_TYPE.O365_TEAMS;
            break;
			case EXCHANGE:
				targetApplicationType = FlrConstants.APP_TYPE.EXCHANGE;
				break;
			case MS_AD:
				targetApplicationType = FlrConstants.APP_TYPE.MS_AD;
				break;
         case MS_SQL:
            targetApplicationType = FlrConstants.APP_TYPE.MS_SQL;
            break;
         default:
            throw new ItemRecoveryServiceException(Lang.get("services.flr.error.unknown.type"));
      }
      return targetApplicationType;
   }
}
