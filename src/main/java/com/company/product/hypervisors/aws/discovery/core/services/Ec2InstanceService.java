/*
 * Looks up Ec2Instance records through the GenericResolver and runs existence, power and
 * termination calls against AWS through an AwsEc2Cloud. getAwsEc2Cloud builds that client anew for
 * each call from the instance's region and that region's discovery item. Queries by discovery item
 * first fetch the item's regions from RegionService and then match instances whose region is in
 * that list, while RegionService in turn holds this service to count instances per region. Most
 * public methods wrap any Throwable in Ec2InstanceServiceException; getLocalEc2InstanceId and
 * getInstanceCount let their callees' exceptions pass through as they are.
 */
package com.company.product.hypervisors.aws.discovery.core.services;

import com.company.product.hypervisors.aws.discovery.core.exception.Ec2InstanceServiceException;
import com.company.product.hypervisors.aws.discovery.core.exception.RegionServiceException;
import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.hypervisors.aws.discovery.core.model.Region;
import com.company.product.hypervisors.aws.discovery.core.model.Subnet;
import com.company.product.hypervisors.aws.util.AwsEc2Cloud;
import com.company.product.hypervisors.aws.util.call.AwsTerminationResult;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.util.configuration.ConfigurationInfoService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.volatiles.VolatileObjectService;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class Ec2InstanceService
{
    @Autowired
    private GenericResolver gr;

    @Autowired
    private RegionService regionService;

    @Autowired
    @Qualifier( "AlerterDiscovery" )
    private Alerter alerter;

    /**
     * Handed to each AwsEc2Cloud built in getAwsEc2Cloud, together with the alerter and the
     * branding resolver; nothing else here uses it.
     */
    @Autowired
    private VolatileObjectService volatileObjectService;

    @Autowired
    private BrandingResolver brandingResolver;

    /**
     * Supplies the configured local EC2 instance id that getLocalEc2InstanceId resolves to a
     * stored record.
     */
    @Autowired
    private ConfigurationInfoService configurationInfoService;

    //======================================================================================================================
    public boolean exists( final Ec2Instance instance ) throws Ec2InstanceServiceException
    {
        try
        {
            AwsEc2Cloud awsEc2Cloud = getAwsEc2Cloud( instance );
            // The answer comes from AWS for the stored instanceId, so a record can exist in the
            // database while isAlive reports false.
            return awsEc2Cloud.isAlive( instance.getInstanceId() );
        }
        catch ( Throwable t )
        {
            throw new Ec2InstanceServiceException( t );
        }
    }

    //======================================================================================================================
    public boolean isRunning( final Ec2Instance instance ) throws Ec2InstanceServiceException
    {
        try
        {
            AwsEc2Cloud awsEc2Cloud = getAwsEc2Cloud( instance );
            // Same client lookup as exists, but asks the cloud client isRunning instead of
            // isAlive.
            return awsEc2Cloud.isRunning( instance.getInstanceId() );
        }
        catch ( Throwable t )
        {
            throw new Ec2InstanceServiceException( t );
        }
    }

    //======================================================================================================================
    public List< Ec2Instance > getByDiscoveryItem( AwsDiscoveryItem di ) throws Ec2InstanceServiceException
    {
        try
        {
            List< Region > regions = regionService.get( di );
            // The whole region list is passed as the value for "region", so instances from every
            // region of the item are returned together.
            return gr.getMultipleByAttribute( Ec2Instance.class, null, new Object[]{ "region", regions } );
        }
        catch ( Throwable t )
        {
            throw new Ec2InstanceServiceException( t );
        }
    }

    //======================================================================================================================
    public List< Ec2Instance > getByDiscoveryItem( AwsDiscoveryItem di, String instanceId ) throws Ec2InstanceServiceException
    {
        try
        {
            List< Region > regions = regionService.get( di );
            // Adds instanceId as a second name/value pair, narrowing the same region match to one
            // AWS instance id while still returning a list.
            return gr.getMultipleByAttribute( Ec2Instance.class, null, new Object[]{ "region", regions, "instanceId", instanceId } );
        }
        catch ( Throwable t )
        {
            throw new Ec2InstanceServiceException( t );
        }
    }

    //======================================================================================================================
    public List< Ec2Instance > getByRegion( Region region ) throws Ec2InstanceServiceException
    {
        try
        {
            // Same region filter as getByDiscoveryItem but for a single region, ordered by
            // Restriction.NAME_ASC_CI.
            return gr.getMultipleByAttribute( Ec2Instance.class, Restriction.NAME_ASC_CI, new Object[]{ "region", region } );
        }
        catch ( Throwable t )
        {
            throw new Ec2InstanceServiceException( t );
        }
    }

    //======================================================================================================================
    public Ec2Instance getById( Long id ) throws Ec2InstanceServiceException
    {
        try
        {
            // Matches the database id attribute, not the AWS instanceId string.
            return gr.getSingleByAttribute( Ec2Instance.class, null, new Object[]{ "id", id } );
        }
        catch ( Throwable t )
        {
            throw new Ec2InstanceServiceException( t );
        }
    }

    //======================================================================================================================
    public Ec2Instance getByInstanceId( String instanceId ) throws Ec2InstanceServiceException
    {
        try
        {
            // Matches the AWS instance id string; getSingleByAttribute is used, so one record per
            // instanceId is expected.
            return gr.getSingleByAttribute( Ec2Instance.class, null, new Object[]{ "instanceId", instanceId } );
        }
        catch ( Throwable t )
        {
            throw new Ec2InstanceServiceException( t );
        }
    }

    //======================================================================================================================
    public Long getLocalEc2InstanceId() throws Ec2InstanceServiceException
    {
        // Resolves to the database id of the record whose AWS id is configured; it stays null when
        // no id is configured or when no stored record has that id.
        Long localEc2InstanceId = null;

        if ( configurationInfoService.getLocalEc2InstanceId() != null )
        {
            // Exceptions from getByInstanceId propagate unchanged, since this method has no try
            // block.
            Ec2Instance localEc2Instance = getByInstanceId( configurationInfoService.getLocalEc2InstanceId() );
            if ( localEc2Instance != null )
            {
                localEc2InstanceId = localEc2Instance.getId();
            }
        }

        return localEc2InstanceId;
    }

    //======================================================================================================================
    public Ec2Instance getByUuid( String uuid ) throws Ec2InstanceServiceException
    {
        try
        {
            // Looks up by the record's uuid field rather than by id or instanceId.
            return gr.getByUuid( Ec2Instance.class, uuid );
        }
        catch ( Throwable t )
        {
            throw new Ec2InstanceServiceException( t );
        }
    }

    //======================================================================================================================
    public List< Ec2Instance > getByName( String name ) throws Ec2InstanceServiceException
    {
        try
        {
            // Names need not be unique, so every match is returned.
            return gr.getMultipleByAttribute( Ec2Instance.class, null, new Object[]{ "name", name } );
        }
        catch ( Throwable t )
        {
            throw new Ec2InstanceServiceException( t );
        }
    }

    //======================================================================================================================
    public List< Ec2Instance > getBySubnet( Subnet subnet ) throws Ec2InstanceServiceException
    {
        try
        {
            return gr.getMultipleByAttribute( Ec2Instance.class, Restriction.NAME_ASC_CI, new Object[]{ "subnet", subnet } );
        }
        catch ( Throwable t )
        {
            throw new Ec2InstanceServiceException( t );
        }
    }

    //======================================================================================================================
    @Transactional( readOnly = true )
    public int getInstanceCount( AwsDiscoveryItem di ) throws RegionServiceException
    {
        // Exceptions from regionService.get and from the count are not wrapped here;
        // getDiscoveredInstanceCount wraps them for its own callers.
        List< Region > regions = regionService.get( di );
        // Counts, rather than loads, the instances across all regions of the item.
        return gr.getInstanceCount( Ec2Instance.class, null, new Object[]{ "region", regions } );
    }

    //======================================================================================================================
    public void destroyInstance( Ec2Instance instance ) throws Ec2InstanceServiceException
    {
        try
        {
            AwsEc2Cloud awsEc2Cloud = getAwsEc2Cloud( instance );

            // The three trailing arguments to terminate are passed as null; only the AWS instance
            // is terminated, and the stored record is left for remove to delete.
            AwsTerminationResult result = awsEc2Cloud.terminate( instance.getInstanceId(), null, null, null );
            // A result that does not report the instance as terminated becomes a localized failure
            // naming the instanceId; the catch below then wraps that exception in a further
            // Ec2InstanceServiceException.
            if ( !result.isInstanceTerminated() )
            {
                throw new Ec2InstanceServiceException( Lang.get( "services.amazon.cloud.delete.instance.failed", new Object[]{ instance.getInstanceId() } ) );
            }
        }
        catch ( Throwable t )
        {
            throw new Ec2InstanceServiceException( t );
        }
    }

    //======================================================================================================================
    public void remove( Ec2Instance ec2Instance, boolean now ) throws Ec2InstanceServiceException
    {
        try
        {
            // With now true, removeAndFlush flushes the removal immediately; otherwise gr.remove
            // runs without a flush.
            if ( now )
            {
                gr.removeAndFlush( new Identifiable[]{ ec2Instance } );
            }
            else
            {
                gr.remove( new Identifiable[]{ ec2Instance } );
            }
        }
        catch ( Throwable t )
        {
            throw new Ec2InstanceServiceException( t );
        }
    }

    //======================================================================================================================
    private AwsEc2Cloud getAwsEc2Cloud( final Ec2Instance instance ) throws Exception
    {
        // The region and discovery item are read from the reattached instance inside a
        // gr.readAndReturn closure, so the relations are navigated while the read is open. A new
        // client is built on every call and none is cached, and exceptions here are left for each
        // caller's catch to wrap.
        return ( AwsEc2Cloud ) gr.readAndReturn( new ExecuteAndReturnClosure()
        {
            @Override
            @SuppressWarnings( "unchecked" )
            public <T> T execute() throws Exception
            {
                Ec2Instance innerInstance = gr.reattach( instance );
                Region region = innerInstance.getRegion();
                AwsDiscoveryItem di = region.getDiscoveryItem();
                // The client receives the discovery item and the region's uuid, along with the
                // alerter, branding resolver and volatile object service.
                return ( T ) new AwsEc2Cloud(
                        di,
                        region.getUuid(),
                        alerter,
                        brandingResolver,
                        volatileObjectService );
            }
        } );
    }

    /**
     * Counts instances whose region equals the given one; RegionService.countDescendants adds this
     * count to its AMI count.
     */
    public int countDescendantsByRegion( final Region region ) throws Ec2InstanceServiceException
    {
        try
        {
            return gr.getInstanceCount( Ec2Instance.class, Restriction.withAlias( new String[]{ "region" } ), new Object[]{ "region", region } );
        }
        catch ( Throwable t )
        {
            throw new Ec2InstanceServiceException( t );
        }
    }

    //======================================================================================================================
    public void powerOnInstance( Ec2Instance instance, boolean initiateOnly, @N ProgressListener progressListener ) throws Ec2InstanceServiceException
    {
        try
        {
            AwsEc2Cloud awsEc2Cloud = getAwsEc2Cloud( instance );

            // Starting is skipped unless AWS reports the instance stopped, so an instance in any
            // other reported state makes the call return without error.
            if ( !awsEc2Cloud.isStopped( instance.getInstanceId() ) )
            {
                return;
            }
            // initiateOnly and progressListener are passed to start unchanged, with the second
            // argument fixed at false.
            awsEc2Cloud.start( instance.getInstanceId(), false, initiateOnly, progressListener );
        }
        catch ( Throwable t )
        {
            throw new Ec2InstanceServiceException( t );
        }
    }

    //======================================================================================================================
    public void powerOffInstance( Ec2Instance instance, boolean initiateOnly, @N ProgressListener progressListener ) throws Ec2InstanceServiceException
    {
        try
        {
            AwsEc2Cloud awsEc2Cloud = getAwsEc2Cloud( instance );

            // A stop is attempted only while isAlive, the same check exists uses, reports the
            // instance alive; otherwise the call returns quietly.
            if ( !awsEc2Cloud.isAlive( instance.getInstanceId() ) )
            {
                return;
            }
            awsEc2Cloud.stop( instance.getInstanceId(), initiateOnly, progressListener );
        }
        catch ( Throwable t )
        {
            throw new Ec2InstanceServiceException( t );
        }
    }

    //======================================================================================================================
    @Transactional( readOnly = true )
    public int getDiscoveredInstanceCount() throws Ec2InstanceServiceException
    {
        try
        {
            int count = 0;
            // Loads every discovery item and sums their instance counts; each getInstanceCount
            // call runs a region query and then a count query.
            List< AwsDiscoveryItem > allDi = gr.getAll( AwsDiscoveryItem.class );
            for ( AwsDiscoveryItem di : allDi )
            {
                // Items whose change status reports createIsPending are skipped; for example,
                // items with 2, 4 and 5 instances where the third is still pending creation give
                // 6.
                if ( di.getStateInfo().getChangeStatus().createIsPending() )
                {
                    continue;
                }

                int instanceCount = getInstanceCount( di );
                count += instanceCount;
            }
            return count;
        }
        catch ( Throwable t )
        {
            throw new Ec2InstanceServiceException( t );
        }
    }

    //======================================================================================================================
    @Transactional( readOnly = true )
    public Set< String > collectParents( Ec2Instance ec2Instance ) throws Ec2InstanceServiceException
    {
        try
        {
            // The instance's own vid is never added, because collection starts at its parent.
            Set< String > parents = new HashSet<>();
            // The instance is reattached before getParent, so the parent chain is read from the
            // reattached object.
            ec2Instance = gr.reattach( ec2Instance );
            collectParentsTo( ec2Instance.getParent(), parents );

            return parents;
        }
        catch ( Throwable t )
        {
            throw new Ec2InstanceServiceException( t );
        }
    }

    //======================================================================================================================
    private void collectParentsTo( Hierarchical item, Set< String > parents )
    {
        // Walks up getParent until it returns null, adding each ancestor's vid; a parent P under a
        // grandparent G that has no parent gives {vid(P), vid(G)}, and an instance with no parent
        // gives an empty set.
        if ( item == null )
        {
            return;
        }
        for ( ; ; )
        {
            // Every Hierarchical in the chain must also be Identifiable, or the cast throws
            // ClassCastException, which collectParents then wraps.
            parents.add( InventoryTypeService.toVid( ( Identifiable ) item ) );
            item = item.getParent();
            if ( item == null )
            {
                break;
            }
        }
    }
}
