/*
 * The result of scanning disks. It extends RecoveryResponse with the backup name and job object
 * vid, scan log text, antivirus name, a flag for whether the target host is the scan server, a
 * result type, a timeout flag and a map of disks. Setters return this, and setFailed is overridden
 * only to narrow its return type so a chain can continue past it. The nested ScanLog class holds
 * per-scan details with a list of infected files, and SCAN_RESULT_TYPE gives the four possible
 * outcomes.
 */
package com.company.product.services.scanserver.core.call;

import com.company.product.services.rts.rts.core.call.RecoveryResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Scan disks response
 */
public class ScanDiskResponse extends RecoveryResponse {
  private String backupName;
  private String jobObjectVid;
  /**
   * Plain text, separate from the nested ScanLog class below.
   */
  private String scanLog;
  private String avName;
  /**
   * Primitive boolean, so it reads false until set.
   */
  private boolean targetHostIsScanServer;
  private SCAN_RESULT_TYPE type;
  /**
   * Primitive boolean, false by default. Its getter is isTimeout and its setter is setTimeout.
   */
  private boolean isTimeout;
  /**
   * Stored by reference, so later changes to the caller's map show through getDisks.
   */
  private Map<String, String> disks;
  
  public String getBackupName() {
    return backupName;
  }
  
  public String getJobObjectVid() {
    return jobObjectVid;
  }
  
  public String getScanLog() {
    return scanLog;
  }
  
  public String getAvName() {
    return avName;
  }
  
  public boolean isTargetHostIsScanServer() {
    return targetHostIsScanServer;
  }
  
  public SCAN_RESULT_TYPE getType() {
    return type;
  }
  
  public boolean isTimeout() {
    return isTimeout;
  }
  
  public Map<String, String> getDisks() {
    return disks;
  }
  
  public ScanDiskResponse setBackupName( String backupName ) {
    this.backupName = backupName;
    return this;
  }
  
  public ScanDiskResponse setJobObjectVid( String jobObjectVid ) {
    this.jobObjectVid = jobObjectVid;
    return this;
  }
  
  public ScanDiskResponse setScanLog( String scanLog ) {
    this.scanLog = scanLog;
    return this;
  }
  
  public ScanDiskResponse setAvName( String avName ) {
    this.avName = avName;
    return this;
  }
  
  public ScanDiskResponse setTargetHostIsScanServer( boolean targetHostIsScanServer ) {
    this.targetHostIsScanServer = targetHostIsScanServer;
    return this;
  }
  
  public ScanDiskResponse setType( SCAN_RESULT_TYPE type ) {
    this.type = type;
    return this;
  }
  
  public ScanDiskResponse setTimeout( boolean isTimeout ) {
    this.isTimeout = isTimeout;
    return this;
  }
  
  public ScanDiskResponse setDisks( Map<String, String> disks ) {
    this.disks = disks;
    return this;
  }

  @Override
  public ScanDiskResponse setFailed( boolean failed ) {
    super.setFailed( failed );
    return this;
  }
  
  @Override
  public String toString() {
    return "ScanDiskResponse(backupName=" + getBackupName() + ", jobObjectVid=" + getJobObjectVid() + ", scanLog=" + getScanLog() + ", avName=" + getAvName() + ", targetHostIsScanServer=" + isTargetHostIsScanServer() + ", type=" + getType() + ", isTimeout=" + isTimeout() + ", disks=" + getDisks() + ")";
  }
  
  /**
   * Static nested class, so it can be created without a ScanDiskResponse. Its setters also return
   * this.
   */
  public static class ScanLog {
    private String scanServerName;
    private String antivirusName;
    private String detail;
    private String scanLogPath;
    /**
     * Starts as an empty ArrayList, so callers can add to getInfectedFiles() without a null check
     * until setInfectedFiles replaces it.
     */
    private List<String> infectedFiles = new ArrayList<>();
    
    public String getScanServerName() {
      return scanServerName;
    }
    
    public String getAntivirusName() {
      return antivirusName;
    }
    
    public String getDetail() {
      return detail;
    }
    
    public String getScanLogPath() {
      return scanLogPath;
    }
    
    public List<String> getInfectedFiles() {
      return infectedFiles;
    }
    
    public ScanLog setScanServerName( String scanServerName ) {
      this.scanServerName = scanServerName;
      return this;
    }
    
    public ScanLog setAntivirusName( String antivirusName ) {
      this.antivirusName = antivirusName;
      return this;
    }
    
    public ScanLog setDetail( String detail ) {
      this.detail = detail;
      return this;
    }
    
    public ScanLog setScanLogPath( String scanLogPath ) {
      this.scanLogPath = scanLogPath;
      return this;
    }
    
    /**
     * Replaces the list reference as given, with no copy. Passing null makes getInfectedFiles
     * return null.
     */
    public ScanLog setInfectedFiles( List<String> infectedFiles ) {
      this.infectedFiles = infectedFiles;
      return this;
    }
  }
  
  /**
   * Result type enum
   */
  public enum SCAN_RESULT_TYPE {
    /**
     * SUCCESS, INFECTED, WARNING and ERROR are the only outcomes a response's type can hold,
     * besides null when never set.
     */
    SUCCESS, INFECTED, WARNING, ERROR
  }
}
