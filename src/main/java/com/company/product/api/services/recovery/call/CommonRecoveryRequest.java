/*
 * Fields set through chainable setters; four nested enums pick the recovery target, how clashes
 * are handled, the export format and where an export goes.
 */
package com.company.product.api.services.recovery.call;

import com.company.product.api.services.credential.dto.CredentialDto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * What the application item recoveries share: the session, the items, where they go and what
 * happens to items that already exist there.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class CommonRecoveryRequest {
    private String sessionUuid;
    /**
     * A list, so one request can cover several items; null until set.
     */
    private List<String> paths;
    private RecoveryType recoveryType;
    private OverwriteBehaviour overwriteBehaviour;
    private ExportType exportType;
    private ExportLocation exportLocation;
    private String exportPath;
    /**
     * Left out of the generated toString, so the credential does not appear in its output.
     */
    @ToString.Exclude
    private CredentialDto credentialDto;

    public enum RecoveryType {
        ORIGINAL,
        CUSTOM,
        EXPORT
    }

    public enum OverwriteBehaviour {
        RENAME,
        SKIP,
        OVERWRITE
    }

    public enum ExportType {
        DEFAULT_FORMAT,
        PST_FILE
    }

    public enum ExportLocation {
        LOCAL,
        CIFS
    }
}
