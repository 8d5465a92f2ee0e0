package com.company.product.updater.updates;

import com.company.product.updater.AbstractUpdateStep;
import com.company.product.updater.annotations.UpdateStepDefinition;
import com.company.product.updater.database.DatabaseManagementService;

import java.io.File;

import org.apache.commons.io.FileUtils;

@UpdateStepDefinition( from = "8.5.2", to = "9.0.0", description = "Dummy." )
public class Update_852_to_900 extends AbstractUpdateStep {

	@Override
	public void doUpdate( DatabaseManagementService databaseManagementService ){
		// delete the cache folder now, or on exit if that fails
		File folder = new File( "cache" );
		if( ! folder.exists() )
			return;

		try{
			// FileUtils removes the folder's contents first, which File.delete and deleteOnExit
			// don't.
			if( ! FileUtils.deleteQuietly( folder ))
				FileUtils.forceDeleteOnExit( folder );
		} catch( Throwable t ){
			//noinspection CallToPrintStackTrace
			t.printStackTrace();
		}
	}
}
