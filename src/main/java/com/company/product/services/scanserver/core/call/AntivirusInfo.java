/*
 * One antivirus entry from the configuration JSON, filled by Gson by field name and changeable
 * through setters that return this for chaining. ScanServerHelperService uses the two service
 * names to find the antivirus among the host's running services. A successful
 * TestAntivirusAvailableResponse carries back the matched entry, and with it the executable path,
 * command line parameters and exit codes.
 */
package com.company.product.services.scanserver.core.call;

import java.util.List;

public class AntivirusInfo {
  private String name;
  private String commandLineParameters;
  private String executableFilePath;
  /**
   * Matched case-insensitively as a substring of each service-list line. The match calls
   * toLowerCase on it, so an entry without it throws when checked.
   */
  private String serviceName;
  /**
   * Optional second name tried in the same way. When null, only serviceName is checked.
   */
  private String serviceOtherName;
  /**
   * Stored as the list reference given, or as Gson built it, without copying.
   */
  private List<AntivirusExitCodeInfo> exitCodes;

  public String getName() {
    return name;
  }

  public String getCommandLineParameters() {
    return commandLineParameters;
  }

  public String getExecutableFilePath() {
    return executableFilePath;
  }

  public String getServiceName() {
    return serviceName;
  }

  public String getServiceOtherName() {
    return serviceOtherName;
  }

  public List<AntivirusExitCodeInfo> getExitCodes() {
    return exitCodes;
  }

  public AntivirusInfo setName( String name ) {
    this.name = name;
    return this;
  }

  public AntivirusInfo setCommandLineParameters( String commandLineParameters ) {
    this.commandLineParameters = commandLineParameters;
    return this;
  }

  public AntivirusInfo setExecutableFilePath( String executableFilePath ) {
    this.executableFilePath = executableFilePath;
    return this;
  }

  public AntivirusInfo setServiceName( String serviceName ) {
    this.serviceName = serviceName;
    return this;
  }

  public AntivirusInfo setServiceOtherName( String serviceOtherName ) {
    this.serviceOtherName = serviceOtherName;
    return this;
  }

  public AntivirusInfo setExitCodes( List<AntivirusExitCodeInfo> exitCodes ) {
    this.exitCodes = exitCodes;
    return this;
  }

  @Override
  public String toString() {
    return "AntivirusInfo(name=" + getName() + ", commandLineParameters=" + getCommandLineParameters() + ", executableFilePath=" + getExecutableFilePath() + ", serviceName=" + getServiceName() + ", serviceOtherName=" + getServiceOtherName() + ", exitCodes=" + getExitCodes() + ")";
  }
}
