/*
 * A mutable pair of file names with plain setters that return void rather than the object.
 */
package com.company.product.api.services.recovery.data;

import lombok.Getter;
import lombok.Setter;

/**
 * The batch entry point and PowerShell script that carry out one kind of recovery.
 */
@Getter
@Setter
public class ScriptGroup {
    private String x64BatFileName;
    private String ps1FileName;
}
