/*
 * Entry point for tape devices. Each request names one library or standalone drive and the
 * transporter host that reaches it, and later calls on that device go through the returned
 * service.
 */
package com.company.product.api.plugin.features.tape;

import com.company.product.api.plugin.features.tape.call.GetTapeDriveServiceRequest;
import com.company.product.api.plugin.features.tape.call.GetTapeLibraryServiceRequest;
import com.company.product.api.plugin.features.tape.drive.TapeDriveService;
import com.company.product.api.plugin.features.tape.library.TapeLibraryService;

/**
 * Gives out the services of tape libraries and standalone tape drives.
 */
public interface TapeService {

    TapeLibraryService getTapeLibraryService(GetTapeLibraryServiceRequest request) throws TapeException;

    TapeDriveService getTapeDriveService(GetTapeDriveServiceRequest request) throws TapeException;
}
