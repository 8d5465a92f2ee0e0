/*
 * Builds the critical error85 job event for a source item and a backup repository, and keeps two
 * values for later reads. The constructor records the job id and relates the vids of the item and
 * the repository. The title holds the job type name, the item name and the source object. The
 * description holds the repository's vid and name plus a text chosen by autorun. Last, the
 * constructor stores autorun and the repository id behind getters.
 */
package com.company.product.services.job.run.processing.action.jobObject.events;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;

@EventObject(uuid = "8A9E9EF241CC38C10141CC38C8D60001",
		id = "error85", 
		isTransient = false,
		isCritical = true,
		supportedSeverities =
 		{
        		PlatformEventConstants.SEVERITY.ERROR, 
        		PlatformEventConstants.SEVERITY.WARNING
		})
public class EventError85 extends AbstractJobEvent {

	private boolean autorun;
	private Long brId;
	
	@SuppressWarnings("nls")
	public EventError85( Job job, 
						 Identifiable sourceItem, 
						 BackupRepository br, 
						 boolean autorun,
            			 JobTypeDescriptor jobTypeDescriptor ) {
		
		setJobInfo( EventJobInfo.create(
				job.getId()));
        
		setRelatedVids( InventoryTypeService.toVid( sourceItem ),							   
		                InventoryTypeService.toVid( br ) );

        setL7Title( "notification.error85.title",
        			jobTypeDescriptor.getName( true ), 
        			sourceItem.getName(),
        			jobTypeDescriptor.getSourceObject( false ) );
        
        // The third value is looked up through Lang.get at construction time: the text.2 key when
        // autorun is true, the text.1 key when it is false.
        setL7Description( "notification.error85.text", 
        				  InventoryTypeService.toVid( br ),
        				  br.getName(), 
        				  Lang.get( autorun ? "notification.error85.text.2" : "notification.error85.text.1" ) 
        				);
		
		this.autorun = autorun;
		// Holds whatever br.getId() returns, not the repository object itself.
		this.brId = br.getId();
	}

	public boolean isAutorun() {
		return autorun;
	}

	public Long getBrId() {
		return brId;
	}
	
}
