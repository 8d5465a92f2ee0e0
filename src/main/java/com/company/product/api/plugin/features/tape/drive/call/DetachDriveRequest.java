/*
 * Carries only a progress listener for detach, omitted from toString and null until its setter is
 * called.
 */
package com.company.product.api.plugin.features.tape.drive.call;

import com.company.product.api.plugin.misc.progress.ProgressListener;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@ToString
@Getter
@Setter
@Accessors(chain = true)
public class DetachDriveRequest {
    @ToString.Exclude
    private ProgressListener progressListener;
}
