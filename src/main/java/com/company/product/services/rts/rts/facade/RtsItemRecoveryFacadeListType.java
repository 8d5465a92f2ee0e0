/*
 * Classifies list kinds by whether they can be searched: only ORDINARY_LIST_TYPE answers true,
 * while UNKNOWN_LIST_TYPE and TREE_LIST_TYPE answer false.
 */
package com.company.product.services.rts.rts.facade;

public enum RtsItemRecoveryFacadeListType
{
   UNKNOWN_LIST_TYPE
   {
      @Override
      public boolean isSearchable()
      {
         return false;
      }
   },
   TREE_LIST_TYPE
   {
      @Override
      public boolean isSearchable()
      {
         return false;
      }
   },
   ORDINARY_LIST_TYPE
   {
      @Override
      public boolean isSearchable()
      {
         return true;
      }
   };

   public abstract boolean isSearchable();
}
