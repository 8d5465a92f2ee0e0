/*
 * Exposes Backblaze inventory operations as remote API calls: listing accounts (discovery items)
 * for a select list, listing the buckets of one account, and connecting with a key. Every method
 * requires the view permission, and the two list methods run in read-only transactions. The list
 * methods map each entity to a select item holding its name and its id as a string. Any exception
 * is wrapped in BackblazeInventoryManagementException, so callers get one checked type.
 */
package com.company.product.hypervisors.backblaze.inventory.facade;

import com.company.product.api.hypervisors.backblaze.inventory.BackblazeInventoryManagement;
import com.company.product.api.hypervisors.backblaze.inventory.BackblazeInventoryManagementException;
import com.company.product.api.hypervisors.backblaze.inventory.dto.BackblazeSelectListItem;
import com.company.product.api.hypervisors.backblaze.inventory.dto.ConnectBackblazeRequestDto;
import com.company.product.api.hypervisors.backblaze.inventory.dto.ConnectBackblazeResponseDto;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.hypervisors.backblaze.discovery.core.model.BackblazeBucket;
import com.company.product.hypervisors.backblaze.discovery.core.model.BackblazeDiscoveryItem;
import com.company.product.hypervisors.backblaze.discovery.core.model.BackblazeDiscoveryItemFilter;
import com.company.product.hypervisors.backblaze.discovery.core.services.BackblazeBucketService;
import com.company.product.hypervisors.backblaze.discovery.core.services.BackblazeClientService;
import com.company.product.services.core.dao.FilterUtils;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.ui.api.filter.DataFilter;
import com.company.product.ui.api.filter.ListRequest;

import java.util.ArrayList;
import java.util.List;

import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RemotingApiAction(BackblazeInventoryManagement.class)
public class BackblazeInventoryFacade implements BackblazeInventoryManagement
{

	/**
	 * Generic resolver used to load entities by class, either by id or by filter criteria.
	 */
	private final GenericResolver gr;
	private final BackblazeBucketService backblazeBucketService;
	private final BackblazeClientService backblazeClientService;

	@RemotingApiMethod @Secured( "PERMISSION_VIEW_BACKBLAZE_ENTITY" )
	@Transactional( readOnly = true )
	public List<BackblazeSelectListItem> getBackblazeAccounts( ListRequest request ) throws BackblazeInventoryManagementException
	{
		try
		{
			// With no request or no filter in it, items are sorted by name.
			final DataFilter filter = request != null && request.getFilter() != null ? request.getFilter() : DataFilter
				.createSortedBy( BackblazeDiscoveryItemFilter.NAME );
			// The UI filter is turned into criteria of the discovery item filter class before the
			// query runs.
			List<BackblazeDiscoveryItem> list = gr.getList( BackblazeDiscoveryItem.class, FilterUtils.convertCriteria(
				BackblazeDiscoveryItemFilter.class, filter ) ).getList();
			List<BackblazeSelectListItem> result = new ArrayList<BackblazeSelectListItem>( list.size() );
			for ( BackblazeDiscoveryItem di : list ){
				// The numeric id is sent as text, so id 42 becomes "42".
				result.add( new BackblazeSelectListItem( di.getName(), di.getId().toString() ) );
			}
			return result;
		}
		catch ( Exception e )
		{
			throw new BackblazeInventoryManagementException( e );
		}
	}

	@RemotingApiMethod @Secured( "PERMISSION_VIEW_BACKBLAZE_ENTITY" )
	@Transactional( readOnly = true )
	public List<BackblazeSelectListItem> getBucketsByAccount(  java.lang.Long discoveryItemId  )
		throws BackblazeInventoryManagementException
	{
		try
		{
			// The account is loaded first so the bucket service can look up the buckets that
			// belong to it.
			BackblazeDiscoveryItem discoveryItem = gr.get( BackblazeDiscoveryItem.class, discoveryItemId );
			List<BackblazeBucket> list = backblazeBucketService.getByDiscoveryItem( discoveryItem );
			List<BackblazeSelectListItem> result = new ArrayList<BackblazeSelectListItem>( list.size() );
			// Each bucket keeps the order the service returned.
			for ( BackblazeBucket bucket : list )
			{
				result.add( new BackblazeSelectListItem( bucket.getName(), bucket.getId().toString() ) );
			}
			return result;
		}
		catch ( Exception e )
		{
			throw new BackblazeInventoryManagementException( e );
		}
	}

	/**
	 * Unlike the list methods this one has no transaction annotation; a null dto fails inside the
	 * try and is wrapped.
	 */
	@RemotingApiMethod
      @Secured( "PERMISSION_VIEW_BACKBLAZE_ENTITY" )
      public ConnectBackblazeResponseDto connect( ConnectBackblazeRequestDto dto ) throws BackblazeInventoryManagementException
	{
        try
        {
            // A new request is built carrying only the name, key id and application key from the
            // incoming dto.
            ConnectBackblazeRequestDto request = new ConnectBackblazeRequestDto().setName( dto.getName() )
                .setKeyId( dto.getKeyId() )
                .setApplicationKey( dto.getApplicationKey() );
            // The client service takes the key id first, then the application key, then the name.
            return backblazeClientService.connect( request.getKeyId(), request.getApplicationKey(), request.getName() );
        }
        catch ( Exception e )
		{
			throw new BackblazeInventoryManagementException( e );
		}

	}

	/**
	 * All three collaborators are passed in through the constructor.
	 */
	public BackblazeInventoryFacade( GenericResolver gr, BackblazeBucketService backblazeBucketService,
		BackblazeClientService backblazeClientService ){
		this.gr = gr;
		this.backblazeBucketService = backblazeBucketService;
		this.backblazeClientService = backblazeClientService;
	}

}
