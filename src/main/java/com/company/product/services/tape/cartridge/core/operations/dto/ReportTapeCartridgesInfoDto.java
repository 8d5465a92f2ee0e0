/*
 * Holds the data of a tape cartridge report: one header plus a list of per-cartridge entries, each
 * entry carrying display strings, three status flags, its savepoints and its events. Every setter
 * stores its argument and returns the same object, so a report is built by chaining calls such as
 * new ReportTapeCartridgesInfoDto().setHeaderInfo(h).setTapes(list). Nothing is computed or
 * checked here. Values, including lists, are kept exactly as passed and handed back by reference
 * from the getters.
 */
package com.company.product.services.tape.cartridge.core.operations.dto;

import com.company.product.services.reporting.core.dto.EventDto;
import com.company.product.services.reporting.core.dto.HeaderInfoDto;

import java.util.List;

/**
 * Reporting Class used to hold detailed informations on the Tape Cartridge.
 * @see ReportTapeCartridgesInfoDto
 */
public class ReportTapeCartridgesInfoDto {

   
	private HeaderInfoDto headerInfo;
	/**
	 * Kept as the caller's list itself, not a copy, so adding to that list after setTapes also
	 * changes what getTapes returns; it is null until set.
	 */
	private List<ReportTapeCartridgeInfoDto> tapes;
	
	
	public ReportTapeCartridgesInfoDto () {}


	public ReportTapeCartridgesInfoDto  setHeaderInfo(HeaderInfoDto headerInfo) {
		this.headerInfo = headerInfo;
		return this;
	}


	public ReportTapeCartridgesInfoDto  setTapes(List<ReportTapeCartridgeInfoDto> tapes) {
		this.tapes = tapes;
		return this;
	}


	public HeaderInfoDto getHeaderInfo() {
		return this.headerInfo;
	}


	public List<ReportTapeCartridgeInfoDto> getTapes() {
		return this.tapes;
	}
    
    
    
	/**
	 * The Tape Cartridge Info
	 * @see ReportTapeCartridgeInfoDto
	 */
    public static class ReportTapeCartridgeInfoDto {
          
          /**
           * Every text field, including capacity and lastWritten, is a preformatted String and
           * stays null until its setter is called.
           */
          private String uuid;
    	  private String name;
    	  private String barCode;
    	  private String label;
    	  private String location;
    	  private String mediaPool;
    	  private String lastWritten;
    	  private String contents;
    	  private String capacity;
    	  /**
    	   * The three flags default to false, so an entry built without setOffline, setError or
    	   * setWarning reports none of those states.
    	   */
    	  private boolean isOffline;
    	  private boolean isError;
    	  private boolean isWarning;
    	  /**
    	   * Both lists are stored by reference as given and are null until set, so readers must
    	   * allow for a missing list.
    	   */
    	  private List<ReportTapeSavepointDto> savepoints;
    	  private List<EventDto> events;
    	  
    	  
    	  public ReportTapeCartridgeInfoDto() {}


		public ReportTapeCartridgeInfoDto setUuid(String uuid) {
			this.uuid = uuid;
			return this;
		}


		public ReportTapeCartridgeInfoDto setName(String name) {
			this.name = name;
			return this;
		}


		public ReportTapeCartridgeInfoDto setBarCode(String barCode) {
			this.barCode = barCode;
			return this;
		}


		public ReportTapeCartridgeInfoDto setLabel(String label) {
			this.label = label;
			return this;
		}


		public ReportTapeCartridgeInfoDto setLocation(String location) {
			this.location = location;
			return this;
		}


		public ReportTapeCartridgeInfoDto setMediaPool(String mediaPool) {
			this.mediaPool = mediaPool;
			return this;
		}


		public ReportTapeCartridgeInfoDto setLastWritten(String lastWritten) {
			this.lastWritten = lastWritten;
			return this;
		}


		public ReportTapeCartridgeInfoDto setContents(String contents) {
			this.contents = contents;
			return this;
		}


		public ReportTapeCartridgeInfoDto setCapacity(String capacity) {
			this.capacity = capacity;
			return this;
		}


		/**
		 * Setter names drop the is prefix while the getters keep it, as in isOffline, isError and
		 * isWarning.
		 */
		public ReportTapeCartridgeInfoDto setOffline(boolean isOffline) {
			this.isOffline = isOffline;
			return this;
		}


		public ReportTapeCartridgeInfoDto setError(boolean isError) {
			this.isError = isError;
			return this;
		}


		public ReportTapeCartridgeInfoDto setWarning(boolean isWarning) {
			this.isWarning = isWarning;
			return this;
		}


		/**
		 * Returns this so a per-cartridge entry can be built in one chain before it is added to
		 * the outer list.
		 */
		public ReportTapeCartridgeInfoDto setSavepoints(List<ReportTapeSavepointDto> savepoints) {
			this.savepoints = savepoints;
			return this;
		}


		public ReportTapeCartridgeInfoDto setEvents(List<EventDto> events) {
			this.events = events;
			return this;
		}


		public String getUuid() {
			return this.uuid;
		}


		public String getName() {
			return this.name;
		}


		public String getBarCode() {
			return this.barCode;
		}


		public String getLabel() {
			return this.label;
		}


		/**
    	   * @return Name of the location
    	   */
		public String getLocation() {
			return this.location;
		}


		public String getMediaPool() {
			return this.mediaPool;
		}


		public String getLastWritten() {
			return this.lastWritten;
		}


		public String getContents() {
			return this.contents;
		}


		public String getCapacity() {
			return this.capacity;
		}


		public boolean isOffline() {
			return this.isOffline;
		}


		public boolean isError() {
			return this.isError;
		}


		public boolean isWarning() {
			return this.isWarning;
		}


		public List<ReportTapeSavepointDto> getSavepoints() {
			return this.savepoints;
		}


		public List<EventDto> getEvents() {
			return this.events;
		}  
    
    }
    

}
