/*
 * Moves each entry whose name ends in .png from directly inside every subfolder of
 * userdata/tenants into that subfolder's tenant-data folder, relative to the working directory;
 * deeper files are not visited.
 */
package com.company.product.updater.updates;

import com.company.product.updater.AbstractUpdateStep;
import com.company.product.updater.annotations.UpdateStepDefinition;
import com.company.product.updater.database.DatabaseManagementService;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

@UpdateStepDefinition(from = "5.6.0", to = "5.7.0", description = "Tenant logo move.")
public class Update_560_to_570 extends AbstractUpdateStep {

	// version <= 5.6.0
	// Tenant logos were stored at root of tenant files. Now it gets stored inside the internal data folder
	
	@Override
	public void doUpdate(DatabaseManagementService databaseManagementService) {
		File folder = FileUtils.getFile("userdata","tenants");
		// A missing or unreadable tenants folder makes the step do nothing.
		if(!folder.exists() || !folder.canRead())
			return;
		
		File[] tenantFolders = folder.listFiles(File::isDirectory);
		if(tenantFolders != null) {
			for(File tenantFolder : tenantFolders) {
				// The suffix test is case-sensitive, so logo.PNG stays where it is.
				File[] logoFiles = tenantFolder.listFiles(pathname -> pathname.getName().endsWith(".png"));
				if(logoFiles != null) {
					for(File logoFile : logoFiles) {
						File targetFolder = FileUtils.getFile(tenantFolder, "tenant-data");
						File targetFile = new File(targetFolder, logoFile.getName());
						
						// A failed move, including one where moveFile finds the target already
						// present, is printed and the loop goes on with the next file.
						try {
							FileUtils.moveFile(logoFile, targetFile);
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	}
}
