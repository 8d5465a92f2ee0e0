/*
 * Pairs a list of standalone drive info DTOs with a list of library changer info DTOs. The
 * constructor keeps the given list references, and the getters return those same lists, so a
 * change made through one holder is visible to all the others.
 */
package com.company.product.services.tape.core.call;

import com.company.product.services.tape.core.dto.PhysicalTapeLibraryChangerInfoDto;
import com.company.product.services.tape.core.dto.PhysicalTapeStandaloneDriveInfoDto;

import java.util.List;

public class ListPhysicalTapeDevicesInfoResponse {
  private List<PhysicalTapeStandaloneDriveInfoDto> drives;
  private List<PhysicalTapeLibraryChangerInfoDto> changers;

  public ListPhysicalTapeDevicesInfoResponse(List<PhysicalTapeStandaloneDriveInfoDto> drives, List<PhysicalTapeLibraryChangerInfoDto> changers) {
    this.drives = drives;
    this.changers = changers;
  }

  public List<PhysicalTapeStandaloneDriveInfoDto> getDrives() {
    return drives;
  }

  public List<PhysicalTapeLibraryChangerInfoDto> getChangers() {
    return changers;
  }
}
