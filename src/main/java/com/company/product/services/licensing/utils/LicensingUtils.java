package com.company.product.services.licensing.utils;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.services.hypervisor.interfaces.LicensedUnitIdentifier;
import com.company.product.services.job.management.core.model.JobHostInfo;
import com.company.product.services.licensing.allocation.model.UsedHostInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Utilities that help to work with data for licensing purposes.
 *
 */
public class LicensingUtils
{
   /**
    * Wraps job host info list.
    *
    * @param hostList host list to wrap
    * @return wrapped data
    */
   public static Collection<UsedHostInfo> wrapHostList( final Collection<JobHostInfo> hostList )
   {
      // The list is presized to the input and keeps its order, with one wrapper per host. A null
      // hostList throws NullPointerException, unlike collectLidSet.
      final List<UsedHostInfo> hostIdList = new ArrayList<UsedHostInfo>( hostList.size() );

      for ( JobHostInfo jhi : hostList )
      {
         hostIdList.add( new UsedHostInfo( jhi.getIdentifier(), jhi.getSocketCount(), jhi.getLastUpdate() ) );
      }

      return hostIdList;
   }

   /**
    * Collects LID identifiers from licensed unit identifiers.
    *
    * @param identifiers set of LIDs
    * @return UUIDs
    */
   public static Set<String> collectLidSet( Set<LicensedUnitIdentifier> identifiers )
   {
      final Set<String> lidSet = new HashSet<String>();

      // Null input gives an empty set, never null. Identifiers with the same UUID collapse into
      // one entry.
      if ( identifiers != null )
      {
         for ( LicensedUnitIdentifier identifier : identifiers )
         {
            lidSet.add( identifier.toUuid() );
         }
      }

      return lidSet;
   }

   /**
    * Indicates paid license types.
    *
    * @param type type to test
    * @return {@code true} if paid, {@code false} otherwise
    */
   public static boolean isPaidLicense( LicensingConstants.TYPE type )
   {
      // Any type not listed here counts as paid, including types added later. A null type throws
      // NullPointerException.
      return !type.equals( LicensingConstants.TYPE.PROMO ) &&
         !type.equals( LicensingConstants.TYPE.FREE ) &&
         !type.equals( LicensingConstants.TYPE.DEFAULT ) &&
         !type.equals( LicensingConstants.TYPE.BETA ) &&
         !type.equals( LicensingConstants.TYPE.TRIAL );
   }
}
