/*
 * Inserts MV_STORE=FALSE; right after MVCC=TRUE; in the database URL held by the
 * DatabaseManagementService and writes the URL back. Each skip case is only logged and leaves the
 * URL as it is.
 */
package com.company.product.updater.updates;

import com.company.product.services.settings.core.UserdataSettingsServiceImpl;
import com.company.product.updater.AbstractUpdateStep;
import com.company.product.updater.annotations.UpdateStepDefinition;
import com.company.product.updater.database.DatabaseManagementService;

import java.util.regex.Pattern;

@UpdateStepDefinition( from = "6.2.0", to = "7.0.0", description = "Add MV_STORE=FALSE; to config.properties." )
public class Update_620_to_700 extends AbstractUpdateStep {
	private static final String TOKEN_INSERT = "MV_STORE=FALSE;"; // Insert MV_STORE=FALSE; to database connection URL.
	private static final String TOKEN_INSERT_AFTER_THIS = "MVCC=TRUE;";

	@Override
	public void doUpdate( final DatabaseManagementService databaseManagementService ){
		// The settings service is set up before the URL is read.
		UserdataSettingsServiceImpl.setup();

		String dbUrl = databaseManagementService.getDatabaseUrl();

		// The null test must come first, since isEmpty and toLowerCase on a null URL would throw.
		if( dbUrl == null )
			log( "database.url setting is absent in config.properties, skip." );
		else if( dbUrl.isEmpty() )
			log( "database.url setting is empty in config.properties, skip." );
		else if( dbUrl.toLowerCase().contains( TOKEN_INSERT.toLowerCase() ))
			log( "database.url setting already contains \"" + TOKEN_INSERT + "\", skip." );
		else if( ! dbUrl.toLowerCase().contains( TOKEN_INSERT_AFTER_THIS.toLowerCase() ))
			log( "database.url setting does not contain \"" + TOKEN_INSERT_AFTER_THIS + "\", skip." );
		else {
			// Example: jdbc:h2:db;mvcc=true;X becomes jdbc:h2:db;mvcc=true;MV_STORE=FALSE;X, and
			// every occurrence of the token gets the insert.
			try{
				// match case-insensitively like the checks above, keeping the original spelling
				dbUrl = dbUrl.replaceAll( "(?i)" + Pattern.quote( TOKEN_INSERT_AFTER_THIS ), "$0" + TOKEN_INSERT );
				databaseManagementService.overwriteDatabaseUrl( dbUrl );
				log( "database.url setting was patched with \"" + TOKEN_INSERT + "\". This is used for all tenants." );
			} catch( Exception e ){
				// Any failure is printed and rethrown, so the step fails and the URL is not
				// patched.
				e.printStackTrace();
				throw new RuntimeException( e );
			}
		}
	}
}
