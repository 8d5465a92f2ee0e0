/*
 * Bundles the arguments of one folder lookup: the folder name, the tenant id, whether creation
 * events go only to the log as info, and whether the existence check and creation are skipped.
 */
package com.company.product.services.util.storage.core;

public class GetFolderRequest {
	public String getName() {
        return name;
    }

    public String getTid() {
        return tid;
    }

    public boolean isSilent() {
        return silent;
    }

    public boolean isSkipValidation() {
        return skipValidation;
    }

    private String name;
	private String tid;
	private boolean silent;
	private boolean skipValidation;

	public GetFolderRequest(String name, String tid, boolean silent, boolean skipValidation) {
		this.name = name;
		this.tid = tid;
		this.silent = silent;
		this.skipValidation = skipValidation;
	}
}
