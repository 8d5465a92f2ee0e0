/*
 * Holds one savepoint row for a tape cartridge report, built through chained setters that each
 * store the value and return the same object.
 */
package com.company.product.services.tape.cartridge.core.operations.dto;

import org.joda.time.DateTime;

/**
 * The Tape Savepoint info.
 * Keeps information for the Tape savepoints assigned to a certain Tape.
 *               
 */
public class ReportTapeSavepointDto {
 
	
    private String name;
    /**
     * Both the raw date and a separate formatted text are kept. Nothing here derives one from the
     * other, so a caller that sets only one leaves the other null.
     */
    private DateTime date;
    private String formattedDate;
    private String type;
    private String size;
    /**
     * The expiration date is plain text like size, unlike the DateTime date field.
     */
    private String expirationDate;    
    /**
     * A boxed Long that stays null until setBackupObjectId is called, so getBackupObjectId may
     * return null.
     */
    private Long backupObjectId;
    
    
    public ReportTapeSavepointDto () {}

	
	public ReportTapeSavepointDto  setName(String name) {
		this.name = name;
		return this;
	}

	public ReportTapeSavepointDto  setDate(DateTime date) {
		this.date = date;
		return this;
	}

	public ReportTapeSavepointDto  setFormattedDate(String formattedDate) {
		this.formattedDate = formattedDate;
		return this;
	}

	public ReportTapeSavepointDto  setType(String type) {
		this.type = type;
		return this;
	}

	public ReportTapeSavepointDto  setSize(String size) {
		this.size = size;
		return this;
	}


	public ReportTapeSavepointDto  setExpirationDate(String expirationDate) {
		this.expirationDate = expirationDate;
		return this;
	}


	public ReportTapeSavepointDto setBackupObjectId(Long backupObjectId) {
		this.backupObjectId = backupObjectId;
		return this;
	}


	public String getName() {
		return name;
	}


	public DateTime getDate() {
		return date;
	}


	public String getFormattedDate() {
		return formattedDate;
	}


	public String getType() {
		return type;
	}


	public String getSize() {
		return size;
	}


	public String getExpirationDate() {
		return expirationDate;
	}


	public Long getBackupObjectId() {
		return backupObjectId;
	}

	
}
