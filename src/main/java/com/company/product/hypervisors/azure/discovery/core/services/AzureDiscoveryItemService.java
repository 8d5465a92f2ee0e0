/*
 * Changes the lifecycle fields of an Azure discovery item's StateInfo. setStatus moves the item
 * between working statuses such as UPDATING. setState ends a piece of work with a final state and
 * resets the status to NONE. getInIntermediateStatuses finds items whose status is still one of
 * the intermediate ones. The refresh operation calls setStatus before its network calls and
 * setState when it finishes or fails.
 */
package com.company.product.hypervisors.azure.discovery.core.services;

import com.company.product.hypervisors.azure.discovery.core.exception.AzureDiscoveryItemServiceException;
import com.company.product.hypervisors.azure.discovery.core.model.AzureDiscoveryItem;
import com.company.product.hypervisors.azure.discovery.core.model.StateInfo;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Service for the state and status of Azure discovery items. Every public method wraps any
 * Throwable, including Errors, in AzureDiscoveryItemServiceException.
 */
@Service
public class AzureDiscoveryItemService
{
    /**
     * Writes the log lines of both setters and clears alarms when setState reaches OK.
     */
    @Autowired
    @Qualifier( "AlerterDiscovery" )
    private Alerter alerter;

    @Autowired
    private GenericResolver gr;

    //======================================================================================================================
    @Transactional( readOnly = true )
    public Collection< AzureDiscoveryItem > getInIntermediateStatuses() throws AzureDiscoveryItemServiceException
    {
        try
        {
            // Matches items whose stateInfo.status is any of the intermediate states. The alias on
            // stateInfo lets the query filter on its nested status field.
            return gr.getMultipleByAttribute(
                    AzureDiscoveryItem.class,
                    Restriction.withAlias( new String[]{ "stateInfo" } ),
                    new Object[]{ "stateInfo.status", StateInfo.STATUS.getIntermediateStates() } );
        }
        catch ( Throwable t )
        {
            throw new AzureDiscoveryItemServiceException( t );
        }
    }

    //======================================================================================================================
    public AzureDiscoveryItem setState( AzureDiscoveryItem di, Stateful.STATE state, boolean preserveAlarms ) throws AzureDiscoveryItemServiceException
    {
        // Status is always reset to NONE and progress to 0. Only an OK state also clears the
        // alert, applies pending edits and resets the change status. A non-OK state leaves the
        // alert and the pending edits as they are.
        try
        {
            gr.write( () -> {
                // The item is reattached inside the write block, so the changes land on the
                // attached copy, and the caller's object is not the one saved.
                AzureDiscoveryItem discoveryItem = gr.reattach( di );

                discoveryItem.getStateInfo()
                        .setState( state )
                        .setStatus( StateInfo.STATUS.NONE )
                        .setProgress( 0 );

                if ( state.isOk() )
                {
                    discoveryItem.getStateInfo().setAlert( null );
                    // Pending edits are applied before the change status is reset, and both go out
                    // in the same flush.
                    discoveryItem.applyEditChanges();

                    discoveryItem.getStateInfo().setChangeStatus( StateInfo.CHANGE_STATUS.NONE );

                    // With preserveAlarms true, existing alarms survive even a change to an OK
                    // state.
                    if ( !preserveAlarms )
                    {
                        alerter.clearAlarmsForItem( discoveryItem );
                    }
                }

                // The whole item is saved here, whereas setStatus saves only the StateInfo.
                gr.saveAndFlush( discoveryItem );
            } );

            // Logged outside the write block, so nothing is logged when the write throws.
            String descriptionToken = state.isOk() ? "azure.services.discovery.item.state.change1" : "azure.services.discovery.item.state.change2";
            alerter.l7info( Options.prefixedBy( new Identifiable[]{ di } ), descriptionToken, new Object[]{ state } );

            // Returns the result of reattaching the argument, not the argument itself. Callers
            // should keep using the returned item.
            return gr.reattach( di );
        }
        catch ( Throwable t )
        {
            throw new AzureDiscoveryItemServiceException( t );
        }
    }

    //======================================================================================================================
    @Transactional( readOnly = false, rollbackFor = Throwable.class )
    public void setStatus( AzureDiscoveryItem di, StateInfo.STATUS status ) throws AzureDiscoveryItemServiceException
    {
        // Does nothing when the reattach yields null or the status is already equal. In that case
        // nothing is saved and nothing is logged.
        try
        {
            // Reassigning the parameter leaves the caller's reference unchanged, so callers keep
            // their own copy of the item.
            di = gr.reattach( di );
            if ( di != null && di.getStateInfo().getStatus() != status )
            {
                final StateInfo stateInfo = di.getStateInfo();

                stateInfo.setStatus( status );
                // Any status other than NONE clears the alert. Setting NONE keeps whatever alert
                // is present.
                if ( StateInfo.STATUS.NONE != status )
                {
                	stateInfo.setAlert( null );
                }
                // Only the StateInfo is saved here, not the discovery item itself.
                gr.saveAndFlush( stateInfo );

                alerter.l7info( Options.prefixedBy( new Identifiable[]{ di } ), "azure.services.discovery.item.status.change", new Object[]{ status } );
            }
        }
        catch ( Throwable t )
        {
            throw new AzureDiscoveryItemServiceException( t );
        }
    }
}
