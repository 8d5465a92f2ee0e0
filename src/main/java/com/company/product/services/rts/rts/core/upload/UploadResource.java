package com.company.product.services.rts.rts.core.upload;

import com.company.product.services.i18n.RenderingUtils;

import java.util.ArrayList;
import java.util.List;

public class UploadResource
{
   private String name;
   private String sourcePath;
   private String systemPath;

   /**
    * Fixed at construction; toString prints the execution path and parameters only when this is
    * true.
    */
   private boolean isExecute;
   /**
    * Both lists are created on first access. excluded holds the same strings as the flagged
    * entries in parameters, and toString compares against it.
    */
   private List<String> parameters;
   private List<String> excluded;

   public UploadResource( String name, String sourcePath )
   {
      this.name = name;
      this.sourcePath = sourcePath;

      this.isExecute = false;
   }

   public UploadResource( String name, String sourcePath, boolean isExecute )
   {
      this.name = name;
      this.sourcePath = sourcePath;

      this.isExecute = isExecute;
   }

   public String getName()
   {
      return name;
   }

   public boolean isExecute()
   {
      return isExecute;
   }

   public List<String> getParameters()
   {
      if( null == parameters )
      {
         parameters = new ArrayList<String>();
      }
      return parameters;
   }

   public String[] getParametersAsArray()
   {
      return getParameters().toArray( new String[getParameters().size()] );
   }

   public UploadResource addParameter( String parameter )
   {
      getParameters().add( parameter );

      return this;
   }

   /**
    * Exclusion is matched by string equality, so any other parameter with the same text is masked
    * too.
    */
   public UploadResource addParameter( String parameter, boolean excludeFromLog )
   {
      this.addParameter( parameter );

      if( excludeFromLog )
      {
         getExcluded().add( parameter );
      }

      return this;
   }

   /**
    * Quotes are added before storing, so the excluded list holds the quoted form that toString
    * compares against; quotes inside the text are not escaped.
    */
   public UploadResource addEscapedParameter( String parameter )
   {
      this.addParameter( '"' + parameter + '"' );

      return this;
   }

   public UploadResource addEscapedParameter( String parameter, boolean excludeFromLog )
   {
      this.addParameter( '"' + parameter + '"', excludeFromLog );

      return this;
   }

   public UploadResource setSystemPath( String systemPath )
   {
      this.systemPath = systemPath;

      return this;
   }

   /**
    * No separator is inserted, so a system path of C:\tmp\ and a name of a.ps1 give C:\tmp\a.ps1.
    */
   public String getSystemPath()
   {
      return systemPath + name;
   }

   @Override
   public String toString()
   {
      return toString( true );
   }
   
   public String toString( boolean exclude )
   {
      StringBuilder result = new StringBuilder();

      result.append( "UploadResource{" )
            .append( "name='" ).append( name ).append( '\'' )
            .append( ", sourcePath='" ).append( sourcePath ).append( '\'' );
      if( isExecute )
      {
         result.append( ", execPath='" ).append( systemPath ).append( name );
         for( String parameter : getParameters() )
         {
            if( exclude && getExcluded().contains( parameter ) )
            {
               parameter = RenderingUtils.obfuscatePassword( parameter );
            }
            result.append( ' ' ).append( parameter );
         }
         result.append( '\'' );
      }
      result.append( '}' );

      return result.toString();
   }

   private List<String> getExcluded()
   {
      if( excluded == null )
      {
         excluded = new ArrayList<String>();
      }

      return excluded;
   }

   public String getResourcePath()
   {
      return sourcePath + name;
   }
}
