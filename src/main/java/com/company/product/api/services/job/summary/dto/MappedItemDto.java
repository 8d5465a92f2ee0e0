/*
 * Chainable bean for a job object's source or target behind the MappedItem interface, holding
 * location, size, power state and savepoint figures; addToParentName is its only logic.
 */
package com.company.product.api.services.job.summary.dto;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.job.summary.MappedItem;

import java.util.Collection;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import org.joda.time.DateTime;

/**
 * The source or target of a job object in the job summary, with its parent, size and savepoints.
 */
@Getter
@Setter
@Accessors(chain = true)
public class MappedItemDto implements MappedItem {
    private Collection<String> networks;
    private String parentVid;
    private long allocatedKb;
    private String connectionType;
    private String diName;
    private String diVid;
    private Long journalSize;
    private DateTime lastSavepointTimestamp;
    private String localizedLastSavepointBackupType;
    private String name;
    private String parentName;
    private String path;
    private ApiConstants.JOB_OBJECT_POWER_STATE powerState;
    private int rpo;
    private int savepointCount;
    private DateTime savepointTimestamp;
    private int selectedFolderCount;
    private long sizeKb;
    private Collection<String> storages;
    private String subType;
    private String vid;

    /**
     * Puts a name, such as that of the managing server, in front of the parent path.
     */
    public MappedItemDto addToParentName(String name) {
        // Each call prepends with " > ": starting from null, addToParentName("B") gives "B", then
        // addToParentName("A") gives "A > B", so names are added from innermost to outermost.
        parentName = parentName == null ? name : name + " > " + parentName;
        return this;
    }
}
