/*
 * Bundles the context of a failed tape operation: the error, job, transporter host, device,
 * cartridge, optional source and target containers, and the action attempted. One constructor
 * takes a standalone drive and leaves both containers null. The other takes a library together
 * with the from and to containers. Fields are set only in the constructors and read only through
 * getters, so an instance does not change after it is built.
 */
package com.company.product.services.tape.core.call;

import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.core.model.TapeCartridgeContainer;
import com.company.product.services.tape.device.core.model.TapeDevice;
import com.company.product.services.tape.device.drive.core.model.TapeDrive;
import com.company.product.services.tape.device.library.core.model.TapeLibrary;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

public class ErrorInfoRequest {

  /**
   * Enum names are case sensitive, so any lookup by name, such as valueOf, must use ClEAN exactly
   * as it is spelled.
   */
  public enum ACTION {
    CREATE,
    EDIT,
    REMOVE,
    ATTACH,
    DETACH,
    REFRESH,
    READ,
    WRITE,
    SCAN,
    SCAN_BARCODE,
    ERASE,
    MOVE,
    INITIALIZE,
    EJECT,
    ClEAN
  };

  private Throwable throwable;
  private TransporterHost transporterHost;
  private Job job;
  /**
   * A drive or a library is stored here under the common TapeDevice type, so a reader of
   * getTapeDevice must check which kind it got back.
   */
  private TapeDevice tapeDevice;
  /**
   * Only the library constructor sets these; for a standalone drive both stay null, so a reader
   * must handle null.
   */
  private TapeCartridgeContainer fromContainer, toContainer;
  private TapeCartridge tapeCartridge;
  private ACTION action;


  // Standalone drive constructor
  public ErrorInfoRequest(Throwable throwable, Job job, TapeDrive drive, TransporterHost transporterHost, TapeCartridge cartridge, ACTION action) {
    this.throwable = throwable;
    this.transporterHost = transporterHost;
    this.job = job;
    this.tapeDevice = drive;
    this.tapeCartridge = cartridge;
    this.action = action;
  }

  // Library constructor
  public ErrorInfoRequest(Throwable throwable, Job job, TapeLibrary library, TransporterHost transporterHost, TapeCartridgeContainer fromContainer,
                          TapeCartridgeContainer toContainer, TapeCartridge cartridge, ACTION action) {
    this.throwable = throwable;
    this.transporterHost = transporterHost;
    this.job = job;
    this.tapeDevice = library;
    this.fromContainer =fromContainer;
    this.toContainer = toContainer;
    this.tapeCartridge = cartridge;
    this.action = action;
  }

  public Throwable getThrowable() {
    return throwable;
  }

  public TransporterHost getTransporterHost() {
    return transporterHost;
  }

  public Job getJob() {
    return job;
  }

  public TapeDevice getTapeDevice() {
    return tapeDevice;
  }


  public TapeCartridgeContainer getFromContainer() {
    return fromContainer;
  }

  public TapeCartridgeContainer getToContainer() {
    return toContainer;
  }

  public TapeCartridge getTapeCartridge() {
    return tapeCartridge;
  }

  public ACTION getAction() {
    return action;
  }
}
