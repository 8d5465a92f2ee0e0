/*
 * Reads and updates AwsDiscoveryItem records through the shared GenericResolver and reports
 * changes through the discovery Alerter. setState and setStatus both work on the StateInfo held by
 * the item. setState records a state and resets status and progress; on success it also applies
 * pending edits, may fire a credential-change event and may clear alarms. setStatus only moves the
 * status and logs the move. Every public method except getByAccessKey wraps any Throwable in
 * AwsDiscoveryItemServiceException, and methods that change an item modify the object returned by
 * gr.reattach rather than the caller's instance.
 */
package com.company.product.hypervisors.aws.discovery.core.services;

import com.company.product.hypervisors.aws.constants.AwsConstants;
import com.company.product.hypervisors.aws.discovery.core.event.AwsDiscoveryItemCredentialChangedEvent;
import com.company.product.hypervisors.aws.discovery.core.exception.AwsDiscoveryItemServiceException;
import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.hypervisors.aws.discovery.core.model.StateInfo;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.event.EventConstants;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.DatetimeUtils;

import java.util.Collection;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class AwsDiscoveryItemService
{
    /**
     * Discovery Alerter, used here for l7info messages keyed by text tokens, for the
     * credential-change event and for clearing an item's alarms.
     */
    @Autowired
    @Qualifier( "AlerterDiscovery" )
    private Alerter alerter;

    @Autowired
    private GenericResolver gr;

    //======================================================================================================================
    @Transactional( readOnly = true )
    public Collection< AwsDiscoveryItem > getInIntermediateStatuses() throws AwsDiscoveryItemServiceException
    {
        try
        {
            // Items are matched through the aliased stateInfo relation, with the path
            // "stateInfo.status" compared against the collection from
            // StateInfo.STATUS.getIntermediateStates(); the attribute array alternates property
            // name and value.
            return gr.getMultipleByAttribute(
                    AwsDiscoveryItem.class,
                    Restriction.withAlias( new String[]{ "stateInfo" } ),
                    new Object[]{ "stateInfo.status", StateInfo.STATUS.getIntermediateStates() } );
        }
        catch ( Throwable t )
        {
            throw new AwsDiscoveryItemServiceException( t );
        }
    }

    //======================================================================================================================
    public AwsDiscoveryItem setState( AwsDiscoveryItem di, Stateful.STATE state, boolean preserveAlarms ) throws AwsDiscoveryItemServiceException
    {
        try
        {
            // The item changes run inside the gr.write closure, while the l7info message and the
            // final reattach run only after that closure returns without throwing.
            gr.write( () -> {
                // The closure edits the object returned by reattach, not di, which is why the
                // method ends by reattaching again to hand back the updated item.
                AwsDiscoveryItem discoveryItem = gr.reattach( di );

                // Every call resets status to NONE and progress to 0, whether or not the new state
                // is ok.
                discoveryItem.getStateInfo()
                        .setState( state )
                        .setStatus( StateInfo.STATUS.NONE )
                        .setProgress( 0 );

                // Only an ok state clears the alert, applies pending edits, resets the change
                // status and may clear alarms; a failing state leaves alert, edits and alarms as
                // they were.
                if ( state.isOk() )
                {
                    discoveryItem.getStateInfo().setAlert( null );
                    // The flag is read before applyEditChanges, so the decision to send the
                    // credential event uses the pending edits as they stood before being applied.
                    boolean isCredentialChange = discoveryItem.isCredentialChanges();
                    discoveryItem.applyEditChanges();

                    if ( isCredentialChange )
                    {
                        // The event carries the item id plus the access key and secret access key
                        // read after applyEditChanges has run.
                        AwsDiscoveryItemCredentialChangedEvent event = new AwsDiscoveryItemCredentialChangedEvent( discoveryItem.getId(), discoveryItem.getAccessKey(), discoveryItem.getSecretAccessKey() );
                        alerter.eventInfo( EventConstants.SOURCE.DISCOVERY, event );
                    }

                    discoveryItem.getStateInfo().setChangeStatus( StateInfo.CHANGE_STATUS.NONE );

                    // With preserveAlarms true, existing alarms for the item stay in place even
                    // after a successful state change.
                    if ( !preserveAlarms )
                    {
                        alerter.clearAlarmsForItem( discoveryItem );
                    }
                }

                gr.saveAndFlush( discoveryItem );
            } );

            // The message token depends only on whether the state is ok; the state itself is
            // passed as the message argument.
            String descriptionToken = state.isOk() ? "aws.services.discovery.item.state.change1" : "aws.services.discovery.item.state.change2";
            alerter.l7info( Options.prefixedBy( new Identifiable[]{ di } ), descriptionToken, new Object[]{ state } );

            // Returns a fresh reattach so the caller gets the item as saved in the closure rather
            // than the di it passed in.
            return gr.reattach( di );
        }
        catch ( Throwable t )
        {
            // Failures inside the closure, in the logging or in the final reattach all surface as
            // AwsDiscoveryItemServiceException.
            throw new AwsDiscoveryItemServiceException( t );
        }
    }

    //======================================================================================================================
    @Transactional( readOnly = false, rollbackFor = Throwable.class )
    public void setStatus( AwsDiscoveryItem di, StateInfo.STATUS status ) throws AwsDiscoveryItemServiceException
    {
        try
        {
            // di is replaced by the reattached item; a null result or a status equal to the
            // current one makes the call a no-op, with nothing saved or logged.
            di = gr.reattach( di );
            if ( di != null && di.getStateInfo().getStatus() != status )
            {
                final StateInfo stateInfo = di.getStateInfo();

                stateInfo.setStatus( status );
                // Moving to any status other than NONE clears the alert; moving back to NONE keeps
                // whatever alert is set.
                if ( StateInfo.STATUS.NONE != status )
                {
                	stateInfo.setAlert( null );
                }
                // Only the StateInfo is saved and flushed here, not the item itself.
                gr.saveAndFlush( stateInfo );

                alerter.l7info( Options.prefixedBy( new Identifiable[]{ di } ), "aws.services.discovery.item.status.change", new Object[]{ status } );
            }
        }
        catch ( Throwable t )
        {
            throw new AwsDiscoveryItemServiceException( t );
        }
    }

    //======================================================================================================================
    public List< AwsDiscoveryItem > getByAccessKey( String accessKey )
    {
        // There is no try block, so resolver failures reach the caller unwrapped, and the results
        // carry no ordering restriction.
        return gr.getMultipleByAttribute( AwsDiscoveryItem.class, null, new Object[]{ "accessKey", accessKey } );
    }

    //======================================================================================================================
    public List< String > getRegions( final AwsDiscoveryItem di ) throws AwsDiscoveryItemServiceException
    {
        try
        {
            // Reattaching, passing the regions collection to gr.initialize and returning it all
            // happen within one gr.readAndReturn closure, so the collection is prepared while that
            // read is open.
            return gr.readAndReturn( new ExecuteAndReturnClosure()
            {
                @Override
                @SuppressWarnings( "unchecked" )
                public < T > T execute() throws Exception
                {
                    final AwsDiscoveryItem localDi = gr.reattach( di );
                    gr.initialize( localDi.getRegions() );

                    return ( T ) localDi.getRegions();
                }
            } );
        }
        catch ( Throwable t )
        {
            throw new AwsDiscoveryItemServiceException( t );
        }
    }

    //======================================================================================================================
    public void updateLastViewed( Long id ) throws AwsDiscoveryItemServiceException
    {
        try
        {
            // The item is found by a vid built from the AWS discovery item type and the numeric
            // id; an id with no matching item is silently ignored.
            AwsDiscoveryItem di = ( AwsDiscoveryItem ) InventoryUtils.get( gr, InventoryTypeService.toVid( AwsConstants.TYPE.AWS_DISCOVERY_ITEM, id ) );
            if ( di != null )
            {
                // Stamps the current time and saves without flushing, unlike setState and
                // setStatus, which both use saveAndFlush.
                di.setViewed( DatetimeUtils.getCurrentDatetime() );
                gr.save( di );
            }
        }
        catch ( Throwable t )
        {
            throw new AwsDiscoveryItemServiceException( t );
        }
    }

}
