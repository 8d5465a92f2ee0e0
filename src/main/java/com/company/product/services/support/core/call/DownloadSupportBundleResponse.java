/*
 * Wraps the bundle file that SupportService.download found readable under the support-data folder.
 */
package com.company.product.services.support.core.call;

import java.io.File;

public class DownloadSupportBundleResponse {
	
	private File file;
	
	public DownloadSupportBundleResponse(File file) {
		
		this.file = file;
		
	}
	
	public File getFile() {
		return file;
	}

}
