/*
 * Carries the input for a disk scan: the agent session, a scan type from JobOptions, a scan
 * timeout, the disks to scan, the backup name, the job object vid and a StopListener. Setters
 * return this so a request can be built in one chain. All fields start as null.
 */
package com.company.product.services.scanserver.core.call;

import com.company.product.services.core.progress.StopListener;
import com.company.product.services.job.management.core.model.JobOptions;

import java.util.Map;

/**
 * Scan disks request
 */
public class ScanDisksRequest {
  private String agentSession;
  /**
   * The scan type is an enum nested in JobOptions.
   */
  private JobOptions.SCAN_TYPE scanType;
  /**
   * A boxed Integer, so an unset timeout is null rather than 0.
   */
  private Integer scanTimeout;
  /**
   * Stored by reference. The same map object is shared with whoever passed it in, with no copy
   * made.
   */
  private Map<String, String> disks;
  private String backupName;
  private String jobObjectVid;
  /**
   * Kept on the request so the listener travels along with the other scan settings.
   */
  private StopListener stopListener;
  
  public String getAgentSession() {
    return agentSession;
  }
  
  public JobOptions.SCAN_TYPE getScanType() {
    return scanType;
  }
  
  public Integer getScanTimeout() {
    return scanTimeout;
  }
  
  public Map<String, String> getDisks() {
    return disks;
  }
  
  public String getBackupName() {
    return backupName;
  }
  
  public String getJobObjectVid() {
    return jobObjectVid;
  }
  
  public StopListener getStopListener() {
    return stopListener;
  }
  
  public ScanDisksRequest setAgentSession( String agentSession ) {
    this.agentSession = agentSession;
    return this;
  }
  
  public ScanDisksRequest setScanType( JobOptions.SCAN_TYPE scanType ) {
    this.scanType = scanType;
    return this;
  }
  
  public ScanDisksRequest setScanTimeout( Integer scanTimeout ) {
    this.scanTimeout = scanTimeout;
    return this;
  }
  
  public ScanDisksRequest setDisks( Map<String, String> disks ) {
    this.disks = disks;
    return this;
  }
  
  public ScanDisksRequest setBackupName( String backupName ) {
    this.backupName = backupName;
    return this;
  }
  
  public ScanDisksRequest setJobObjectVid( String jobObjectVid ) {
    this.jobObjectVid = jobObjectVid;
    return this;
  }
  
  public ScanDisksRequest setStopListener( StopListener stopListener ) {
    this.stopListener = stopListener;
    return this;
  }
  
  @Override
  public String toString() {
    // Lists every field. The stop listener appears through its own toString.
    return "ScanDisksRequest(agentSession=" + getAgentSession() + ", scanType=" + getScanType() + ", scanTimeout=" + getScanTimeout() + ", disks=" + getDisks() + ", backupName=" + getBackupName() + ", jobObjectVid=" + getJobObjectVid() + ", stopListener=" + getStopListener() + ")";
  }
}
