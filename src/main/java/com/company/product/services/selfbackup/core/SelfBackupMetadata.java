/*
 * Holds metadata for a self-backup: a version number, whether the backup is encrypted, and salt
 * and iv strings, with setters that can be chained.
 */
package com.company.product.services.selfbackup.core;

public class SelfBackupMetadata {

	private int version;
	private boolean encrypted;
	private String salt;
	private String iv;

	public SelfBackupMetadata() {
		super();
		// Starts at 1 so a new object carries a version even if setVersion is never called.
		this.version = 1;
	}

	public int getVersion() {
		return version;
	}

	public SelfBackupMetadata setVersion(int version) {
		this.version = version;
		return this;
	}

	public boolean isEncrypted() {
		return encrypted;
	}

	public SelfBackupMetadata setEncrypted(boolean encrypted) {
		this.encrypted = encrypted;
		return this;
	}

	public String getSalt() {
		return salt;
	}

	public SelfBackupMetadata setSalt(String salt) {
		this.salt = salt;
		return this;
	}

	public String getIv() {
		return iv;
	}

	public SelfBackupMetadata setIv(String iv) {
		this.iv = iv;
		return this;
	}

	@Override
	public String toString() {
		// Prints each field on its own line, including the salt and iv strings as stored.
		return "SelfBackupMetadata{" + "\n" +
				"version=" + version + ",\n" +
				" encrypted='" + encrypted + '\'' + ",\n" +
				" salt='" + salt + '\'' + ",\n" +
				" iv='" + iv + '\'' + '}';
	}
}
