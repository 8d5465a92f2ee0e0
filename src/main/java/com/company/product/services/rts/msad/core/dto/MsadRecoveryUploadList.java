/*
 * Lists the script files uploaded for an Active Directory recovery as enum constants. Each
 * constant holds a file name, a source folder and a flag for whether the file is executable.
 * getUploadResource wraps those three values in a new UploadResource on every call, which is how
 * the UploadList interface hands them out.
 */
package com.company.product.services.rts.msad.core.dto;

import com.company.product.services.rts.rts.core.upload.UploadList;
import com.company.product.services.rts.rts.core.upload.UploadResource;

public enum MsadRecoveryUploadList implements UploadList {
	LOGSERVICE_PSM1("logservice.psm1", "scripting/utils/"),
	RTSUTILS_PSM1("rtsutils.psm1", "scripting/utils/"),
	FILE_RECOVERY_SERVICE_PS1("filerecoveryservice.ps1", "scripting/rts/file/"),
	FILE_RECOVERY_SERVICE_BAT("filerecoveryservice.bat", "scripting/rts/file/", true),

	/** Resources for MsADRecovery*/
	MSAD_RECOVERY_SERVICE_PS1("msadrecoveryservice.ps1", "scripting/rts/msad/"),
	MSAD_RECOVERY_SERVICE_BAT("msadrecoveryservice.bat", "scripting/rts/msad/", true),
	MSAD_DIT_RECOVERY_BAT("msadditrecovery.bat", "scripting/rts/msad/", true),

	/**
	 * The lone semicolon ends the constant list so the fields and constructors can follow; new
	 * entries go above it.
	 */
	;

	private static final String RTS_MSAD_FOLDER = "scripting/rts/msad/";
	private static final String RTS_UTILS_FOLDER = "scripting/utils/";
	private static final String RTS_FILE_FOLDER = "scripting/rts/file/";

	private String filename;
	private String sourcePath;
	private boolean isExecute;


	/**
	 * The two-argument form leaves isExecute false; only the .bat entries use the three-argument
	 * form, and each passes true.
	 */
	MsadRecoveryUploadList(String filename, String sourcePath) {
		this.filename = filename;
		this.sourcePath = sourcePath;
		this.isExecute = false;
	}

	MsadRecoveryUploadList(String filename, String sourcePath, boolean isExecute) {
		this.filename = filename;
		this.sourcePath = sourcePath;
		this.isExecute = isExecute;
	}

	@Override
	public UploadResource getUploadResource() {
		return new UploadResource(this.filename, this.sourcePath, this.isExecute);
	}
}
